/*
 * Lets the user type a waypoint name, latitude and longitude, then saves it to the app database
 * under the set name held in the inherited set field. Each coordinate field's watcher parses its
 * text into latAsDouble or lonAsDouble and writes a formatted version to a label. When parsing
 * fails, the watcher clears that label. checkButtonEnabled treats a non-empty label as proof that
 * its coordinate parsed, so OK is enabled only when there is a name and both coordinates parsed.
 * After a successful save the fields are cleared for the next entry and the dialog stays open.
 */
package com.zensaro.client.android.viewcontroller;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zensaro.client.android.R;
import com.zensaro.client.android.util.DistanceUtil;
import com.zensaro.client.android.util.GpsWaypointFormatter;
import com.zensaro.model.InvalidWaypointException;

public class CreateWaypointManuallyDialogActivity extends CreateWaypointDialogActivity {

	protected static final String TAG = "CreateWaypointManuallyDialogActivity";

	Button okButton;
	Button cancelButton;

	EditText lat;
	EditText lon;
	EditText name;
	TextView latFormatted;
	TextView lonFormatted;

	/**
	 * Last values parsed from the coordinate fields. After a failed parse they can lag behind the
	 * text, but then the matching label is empty and OK is disabled.
	 */
	double latAsDouble;
	double lonAsDouble;

	/**
	 * Read once when the activity is created and passed to the formatter for both labels.
	 */
	int locationFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_waypoint_manually_popup_dialog);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);

		name = (EditText) findViewById(R.id.waypointName);
		lat = (EditText) findViewById(R.id.waypointLat);
		lon = (EditText) findViewById(R.id.waypointLon);
		latFormatted = (TextView) findViewById(R.id.text_waypoint_latitude_formated);
		lonFormatted = (TextView) findViewById(R.id.text_waypoint_longitude_formated);

		locationFormat = app.getRacePreferences().getLocationFormat();

		// Sets the first OK state before any watcher is attached; after that the watchers keep it
		// current on each edit.
		checkButtonEnabled();
		setupAutocomplete();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// A positive return counts as success. Zero or a negative value shows the
					// generic failure message and leaves the entered values in place.
					long ret = app.getDB().createWaypoint(name.getText().toString(),
							"", latAsDouble, lonAsDouble, set.getText()
									.toString(), false);
					if (ret > 0) {
						Toast.makeText(CreateWaypointManuallyDialogActivity.this, R.string.text_create_new_waypoint_success,
								Toast.LENGTH_LONG).show();
						// Clearing the coordinate fields fires their watchers, which re-parse the
						// empty text and update the labels and the OK state.
						name.setText("");
						lat.setText("");
						lon.setText("");
						checkButtonEnabled();
						name.requestFocus();
						// Adds the set name just used to the spinner's adapter if it is not listed
						// yet, then notifies the adapter so the list redraws.
						spinnerArrayAdapter.addIfNew(set.getText().toString());
						spinnerArrayAdapter.notifyDataSetChanged();
						app.getLocalyticsSession().tagEvent("Create Waypoint from manual co-ordinates");
					}
					else {
						Toast.makeText(CreateWaypointManuallyDialogActivity.this, R.string.text_create_new_waypoint_failure,
								Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(CreateWaypointManuallyDialogActivity.this, R.string.text_create_new_waypoint_failure,
							Toast.LENGTH_LONG).show();
				} catch (SQLiteConstraintException e) {
					Toast.makeText(CreateWaypointManuallyDialogActivity.this,
							R.string.text_create_new_waypoint_failure_already_exists,
							Toast.LENGTH_LONG).show();
				} catch (InvalidWaypointException invalidWaypointException) {
					Toast.makeText(CreateWaypointManuallyDialogActivity.this, R.string.text_create_new_waypoint_failure,
							Toast.LENGTH_LONG).show();
					Crashlytics.logException(invalidWaypointException);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkButtonEnabled();
			}
		});

		lat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Parsing happens first and formatting second. If either fails the label stays
				// empty and OK stays disabled, but the double may already hold the new value when
				// only formatting failed.
				try {
					// verify that the latitude is valid
					latAsDouble = GpsWaypointFormatter.convertLatToDouble(lat.getText().toString());
					latFormatted.setText(DistanceUtil.convertLocToPrettyString('N','S',latAsDouble,locationFormat));
				} catch (NumberFormatException e) {
					latFormatted.setText("");
				} catch (IllegalArgumentException e) {
					latFormatted.setText("");
				}
				checkButtonEnabled();
			}

		});

		lon.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// verify that the longitude is valid
					lonAsDouble = GpsWaypointFormatter.convertLonToDouble(lon.getText().toString());
					lonFormatted.setText(DistanceUtil.convertLocToPrettyString('E','W',lonAsDouble,locationFormat));
				} catch (NumberFormatException e) {
					lonFormatted.setText("");
				} catch (IllegalArgumentException e) {
					lonFormatted.setText("");
				}
				checkButtonEnabled();
			}
		});
	}

	/**
	 * Checks the formatted labels rather than the raw fields, because a label is filled only after
	 * its coordinate parsed and formatted.
	 */
	private void checkButtonEnabled() {
		okButton.setEnabled(
				(name.getText().length() > 0) &&
				(latFormatted.getText().length() > 0) &&
				(lonFormatted.getText().length() > 0));
	}

	/**
	 * move the focus on to the latitude field
	 */
	@Override
	protected void gotoNextField() {
		lat.requestFocus();
	}
}
