/*
 * Shows a popup menu for one race that offers left, move and right actions, each reported along
 * with the race's uuid. onCreate inflates the layout and wires those three buttons to onClick.
 * onClick dismisses the popup and passes the uuid and the pressed button's id to the callback. A
 * tap on the popup's root view just dismisses it.
 */
package com.zensaro.client.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.viewcallback.StringBasedCallback;

import org.example.qberticus.quickactions.BetterPopupWindow;

public class RaceViewPopupMenu extends BetterPopupWindow implements View.OnClickListener {

    private Button statsButton;
    private Button moveButton;
    private Button rightButton;
    private Button leftButton;
    private Button shareButton;
    private String uuid;

    private StringBasedCallback buttonCallback;

    public RaceViewPopupMenu(View anchor, String uuid, StringBasedCallback buttonCallback) {
        super(anchor);
        this.uuid = uuid;
        this.buttonCallback = buttonCallback;
    }

    @Override
    protected void onCreate() {

        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate layout
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.race_view__popup_menu, null);

        // The layout must contain views with these ids, since the findViewById results are used
        // without a null check.
        leftButton = (Button) root.findViewById(R.id.left);
        leftButton.setOnClickListener(this);
        moveButton = (Button) root.findViewById(R.id.move);
        moveButton.setOnClickListener(this);
        rightButton = (Button) root.findViewById(R.id.right);
        rightButton.setOnClickListener(this);

        /*
         * Setting listener on statsButton or parent view will cause popup to dismiss
         * when a button is clicked.
         */
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(root);

    }

    @Override
    public void onClick(View v) {
        // The callback receives R.id.left, R.id.move or R.id.right as its second argument, after
        // the popup is closed.
        dismiss();
        buttonCallback.callback(uuid, v.getId());
    }
}
