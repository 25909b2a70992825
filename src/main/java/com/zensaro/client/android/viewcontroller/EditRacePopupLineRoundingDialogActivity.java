/*
 * Shows a list of line rounding choices and returns the one picked. Row 0 returns "pl" and row 1
 * returns "sl" under ROUNDING, together with the MarkId extra echoed from the launching intent (-1
 * if absent). The header text uses the incoming ROUNDING extra as a string resource id and
 * defaults to the start-line header.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.client.android.R;

public class EditRacePopupLineRoundingDialogActivity extends ApplicationAwareActivity implements AdapterView.OnItemClickListener {

	private static final int PORT_LEAVE_INT = 0;
	private static final int STARBOARD_LEAVE_INT = 1;

	private ListView roundingListView;
	private TextView headerText;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.edit_race_select_line_rounding_popup_dialog);

		headerText = (TextView) findViewById(R.id.text_race_line_header);
		roundingListView = (ListView) findViewById(R.id.listview_edit_race_roundings);
		roundingListView.setOnItemClickListener(this);

		// On the way in, ROUNDING is an int resource id; in the result, ROUNDING is a string code.
		headerText.setText(getIntent().getIntExtra("ROUNDING", R.string.text_edit_race_start_rounding_race_line_dialog_header));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent i = new Intent();
		i.putExtra("MarkId", getIntent().getLongExtra("MarkId", -1));
		switch (arg2) {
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

			// No result is set for other rows, so the caller receives the default canceled result
			// and this intent is not delivered.
			default:
				i.putExtra("ROUNDING", "");
				finish();
				break;
		}
	}

}
