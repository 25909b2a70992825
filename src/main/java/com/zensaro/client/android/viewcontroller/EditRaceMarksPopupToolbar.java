package com.zensaro.client.android.viewcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.viewcallback.IntBasedCallback;

import org.example.qberticus.quickactions.BetterPopupWindow;

/**
 * Popup for one leg's edit, move and delete buttons. It reports the leg number and the clicked
 * button's view id to the callback.
 */
public class EditRaceMarksPopupToolbar extends BetterPopupWindow implements
		View.OnClickListener {

	private IntBasedCallback callback;
	private int legNumber;

	/**
	 * Construct a popup toolbar for the given leg, anchored to the given view.
	 *
	 * @param anchor
	 *            the view the popup is anchored to
	 */
	public EditRaceMarksPopupToolbar(View anchor, int aLegNum,
			IntBasedCallback aCallback) {
		super(anchor);

		legNumber = aLegNum;
		callback = aCallback;
	}

	@Override
	protected void onCreate() {
		// inflate layout
		LayoutInflater inflater = (LayoutInflater) anchor.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because the root becomes the popup window's content.
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.edit_race__edit_mark_popup, null);

		Button edit = (Button) root.findViewById(R.id.edit);
		Button move = (Button) root.findViewById(R.id.move);
		Button delete = (Button) root.findViewById(R.id.delete);

		// setup the click listener
		edit.setOnClickListener(this);
		move.setOnClickListener(this);
		delete.setOnClickListener(this);
		// This listener is replaced by the dismiss-only one below, so tapping the background never
		// reaches the callback.
		root.setOnClickListener(this);

		// set the view on the window
		setContentView(root);

		// add a dismiss listener if the background of the page is touched
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(root);
	}

	/**
	 * One time click handler for the children.
	 *
	 * @param v
	 *            The item bubbles up event to its parent
	 */
	@Override
	public void onClick(View v) {
		// get rid of the toolbar
		dismiss();
		// send off the callback
		callback.callback(legNumber, v.getId());
	}
}
