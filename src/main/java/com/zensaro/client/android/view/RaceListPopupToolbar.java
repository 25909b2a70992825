/*
 * Shows a popup of five actions for one race, identified by the uuid given to the constructor.
 * onCreate inflates the layout and routes every button click to this class's onClick. onClick
 * closes the popup and hands the uuid and the clicked view's id to the callback, so the receiver
 * tells the actions apart by resource id. A tap on the popup's root view only closes it.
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

public class RaceListPopupToolbar extends BetterPopupWindow implements View.OnClickListener {

    private Button statsButton;
    private Button copyButton;
    private Button editButton;
    private Button shareButton;
    private Button deleteButton;
    private String uuid;

    private StringBasedCallback buttonCallback;

    public RaceListPopupToolbar(View anchor, String uuid, StringBasedCallback buttonCallback) {
        super(anchor);
        this.uuid = uuid;
        this.buttonCallback = buttonCallback;
    }

    @Override
    protected void onCreate() {

        // anchor is the view passed to the constructor, and its context supplies the inflater.
        LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate layout
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.race_list__edit_race_popup, null);

        // statsButton
        statsButton = (Button) root.findViewById(R.id.stats);
        // All five buttons share this listener, so an added action needs its id in the layout and
        // the same wiring here.
        statsButton.setOnClickListener(this);
        editButton = (Button) root.findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        copyButton = (Button) root.findViewById(R.id.copy);
        copyButton.setOnClickListener(this);
        shareButton = (Button) root.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        deleteButton = (Button) root.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);

        /*
         * Setting listener on statsButton or parent view will cause popup to
         * dismiss when a button is clicked.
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
        // The popup is closed before the callback runs, and the id passed on is the button's
        // layout id, such as R.id.delete.
        dismiss();
        buttonCallback.callback(uuid, v.getId());
    }
}
