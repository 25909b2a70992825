/*
 * Asks whether to edit a leg's rounding or its mark, and returns the answer under CHOICE with
 * LegId echoed from the launching intent (-1 if absent). Row 0 gives EDIT_ROUNDING_INT and row 1
 * gives EDIT_MARK_INT, so CHOICE equals the row position.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensaro.client.android.R;

public class EditRacePopupWhichEditDialogActivity extends ApplicationAwareActivity implements AdapterView.OnItemClickListener {

	/**
	 * Public so callers can compare the CHOICE result against them; the values are list positions.
	 */
	public static final int EDIT_MARK_INT = 1;
	public static final int EDIT_ROUNDING_INT = 0;

	private ListView roundingListView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.edit_race_select_which_edit_popup_dialog);

		roundingListView = (ListView) findViewById(R.id.listview_edit_race_roundings);
		roundingListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.putExtra("LegId", getIntent().getIntExtra("LegId", -1));
		switch (arg2) {
			case EDIT_ROUNDING_INT:
				i.putExtra("CHOICE", EDIT_ROUNDING_INT);
				this.setResult(RESULT_OK, i);
				finish();
				break;

			case EDIT_MARK_INT:
				i.putExtra("CHOICE", EDIT_MARK_INT);
				this.setResult(RESULT_OK, i);
				finish();
				break;

			// No result is set here, so the caller receives the default canceled result and this
			// string CHOICE is never delivered.
			default:
				i.putExtra("CHOICE", "");
				finish();
				break;
		}
	}

}
