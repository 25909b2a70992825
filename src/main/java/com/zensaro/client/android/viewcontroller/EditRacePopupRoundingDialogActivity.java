/*
 * Shows four rounding choices for a mark and returns the picked one as a short code under
 * ROUNDING: row 0 gives "p", row 1 "s", row 2 "pl" and row 3 "sl". MarkId and LegId from the
 * launching intent are echoed in the result, as -1 when absent, so the caller can tell which mark
 * and leg the choice applies to.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensaro.client.android.R;

public class EditRacePopupRoundingDialogActivity extends ApplicationAwareActivity implements AdapterView.OnItemClickListener {


	/**
	 * These constants are list positions, so the list's row order decides which code each row
	 * returns.
	 */
	private static final int PORT_ROUNDING_INT = 0;
	private static final int STARBOARD_ROUNDING_INT = 1;
	private static final int PORT_LEAVE_INT = 2;
	private static final int STARBOARD_LEAVE_INT = 3;

	private ListView roundingListView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.edit_race_select_rounding_popup_dialog);

		roundingListView = (ListView) findViewById(R.id.listview_edit_race_roundings);
		roundingListView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.putExtra("MarkId", getIntent().getLongExtra("MarkId", -1));
		i.putExtra("LegId", getIntent().getIntExtra("LegId", -1));
		switch (arg2) {
			case PORT_ROUNDING_INT:
				i.putExtra("ROUNDING", "p");
				this.setResult(RESULT_OK, i);
				finish();
				break;

			case STARBOARD_ROUNDING_INT:
				i.putExtra("ROUNDING", "s");
				this.setResult(RESULT_OK, i);
				finish();
				break;

			case PORT_LEAVE_INT:
				i.putExtra("ROUNDING", "pl");
				this.setResult(RESULT_OK, i);
				finish();
				break;

			case STARBOARD_LEAVE_INT:
				i.putExtra("ROUNDING", "sl");
				this.setResult(RESULT_OK, i);
				finish();
				break;

			// Other rows set no result, so the caller receives the default canceled result.
			default:
				i.putExtra("ROUNDING", "");
				finish();
				break;
		}
	}

}
