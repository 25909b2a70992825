/*
 * Lets the user edit the current race's start date and time. The pickers are seeded from the
 * race's start time. Pressing Done copies their values into tempDate, zeroes seconds and
 * milliseconds, stores the result as the new start time and finishes with RESULT_OK and no extras.
 * On recreation only the picked hour and minute are saved and restored.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zensaro.client.android.R;

import java.util.Calendar;

public class EditRacePopupDateTimeDialogActivity extends ApplicationAwareActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "EditRacePopupDateTimeDialogActivity";

	TimePicker timePicker;
	DatePicker datePicker;
	Button done;
	/**
	 * Starts as the current moment from Calendar.getInstance(), so its time zone comes from there,
	 * as does any field that Done does not set.
	 */
	Calendar tempDate = Calendar.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_race_date_time_popup_dialog);

		Calendar date = app.getRaceManager().getCurrentRace().getStartTime();

		datePicker = (DatePicker) findViewById(R.id.datePicker);
		timePicker = (TimePicker) findViewById(R.id.timePicker);

		timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
		// DatePicker months are zero-based like Calendar.MONTH, so the value passes through
		// unchanged. No change listener is given because the values are read only when Done is
		// pressed.
		datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);

		done = (Button) findViewById(R.id.button_edit_race_date_time_popup_done);
		done.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempDate.set(Calendar.YEAR, datePicker.getYear());
				tempDate.set(Calendar.MONTH, datePicker.getMonth());
				tempDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				tempDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				tempDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				// Seconds and milliseconds are zeroed so the start falls on a whole minute.
				tempDate.set(Calendar.SECOND, 0);
				tempDate.set(Calendar.MILLISECOND, 0);

				app.getRaceManager().getCurrentRace().setStartTime(tempDate);

				Intent i = new Intent();
				// The result intent carries no extras; the caller learns only that the edit
				// finished with RESULT_OK.
				setResult(RESULT_OK, i);
				finish();
			}

		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// keep the picked time so it can be restored
		outState.putInt("timeHour", timePicker.getCurrentHour());
		outState.putInt("timeMin", timePicker.getCurrentMinute());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so restored values replace the ones seeded
		// from the race. The key check skips bundles saved without them, and the date picker is
		// not saved here.
		if (savedInstanceState.containsKey("timeHour") && savedInstanceState.containsKey("timeMin")) {
			timePicker.setCurrentHour(savedInstanceState.getInt("timeHour"));
			timePicker.setCurrentMinute(savedInstanceState.getInt("timeMin"));
		}
	}
}
