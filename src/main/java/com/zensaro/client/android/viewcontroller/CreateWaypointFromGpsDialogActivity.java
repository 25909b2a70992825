/*
 * Lets the user save a waypoint whose latitude and longitude are filled from the device location
 * once its reported accuracy is good enough. onCreate binds the views, registers for location
 * updates and reads the accuracy threshold from preferences. It also attaches text watchers so
 * that every edit re-runs checkButtonEnabled. onRaceUpdate either copies the fix into the fields
 * through doFieldUpdate or shows a waiting message with the spinner. The OK button writes the
 * waypoint to the database and clears the form for the next one, preferenceChange keeps the
 * threshold current, and onDestroy drops the registration made in onCreate.
 */
package com.zensaro.client.android.viewcontroller;

import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceUpdateListener;
import com.zensaro.client.android.util.DistanceUtil;
import com.zensaro.model.InvalidWaypointException;

import java.util.TimerTask;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public class CreateWaypointFromGpsDialogActivity extends
		CreateWaypointDialogActivity implements RaceUpdateListener,
		PreferenceChangeListener {
	protected static final String TAG = "CreateWaypointManuallyDialogActivity";

	EditText name;

	TextView lat;
	TextView lon;

	TextView gpsText;

	TextView latFormatted;
	TextView lonFormatted;

	View locationFields;
	View rotatingImage;
	AnimationDrawable spinnerAnimation;

	Button okButton;
	Button cancelButton;

	private InputMethodManager mgr;

	/**
	 * Limit compared with Location.getAccuracy, which is in metres; a fix qualifies only when its
	 * accuracy is strictly below this value.
	 */
	private int gpsAccuracyPreference;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Set view
		setContentView(R.layout.create_waypoint_from_gps_popup_dialog);

		okButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		name = (EditText) findViewById(R.id.waypointName);
		lat = (TextView) findViewById(R.id.waypointLat);
		lon = (TextView) findViewById(R.id.waypointLon);
		gpsText = (TextView) findViewById(R.id.gps_fix_text);

		latFormatted = (TextView) findViewById(R.id.text_waypoint_latitude_formated);
		lonFormatted = (TextView) findViewById(R.id.text_waypoint_longitude_formated);

		locationFields = findViewById(R.id.location_fields);
		rotatingImage = findViewById(R.id.rotating_loader_image);

		// Runs before any watcher is attached, so the OK button state matches the initial field
		// contents.
		checkButtonEnabled();

		// Register that we want locations
		app.getRaceLocationManager().registerActivityAsListener(this);

		// Get the users prefs for GPS accuracy
		gpsAccuracyPreference = Integer.parseInt(app.getRacePreferences()
				.getPreferences().getString("waypoint_create_gps_accuracy",
						"15"));

		// Spinning icon
		ImageView spinnerImage = (ImageView) findViewById(R.id.rotating_loader_image);
		// The animation resource is set as the background so that getBackground can be cast to
		// AnimationDrawable; onResume starts it.
		spinnerImage.setBackgroundResource(R.anim.rotating_loader);
		spinnerAnimation = (AnimationDrawable) spinnerImage.getBackground();

		setupAutocomplete();

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Both coordinates are parsed from the visible text, so an edited field that
					// is not a number ends in the NumberFormatException branch and never reaches
					// the database.
					long id = app.getDB().createWaypoint(name.getText().toString(), "",
							Double.valueOf(lat.getText().toString()),
							Double.valueOf(lon.getText().toString()),
							set.getText().toString(), false);

					// An id above zero is taken as a successful insert; otherwise the failure
					// toast is shown and the fields are kept.
					if (id > 0) {
						// Feedback
						Toast.makeText(CreateWaypointFromGpsDialogActivity.this,
								R.string.text_create_new_waypoint_success,
								Toast.LENGTH_LONG).show();

						// Reset fields
						name.setText("");
						// Clearing the coordinates fires their watchers, which recompute the
						// formatted views that checkButtonEnabled reads.
						lat.setText("");
						lon.setText("");

						checkButtonEnabled();

						name.requestFocus();

						app.getLocalyticsSession().tagEvent(
								"Create Waypoint from Location");
					} else {
						Toast.makeText(CreateWaypointFromGpsDialogActivity.this,
								R.string.text_create_new_waypoint_failure,
								Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(CreateWaypointFromGpsDialogActivity.this,
							R.string.text_create_new_waypoint_failure,
							Toast.LENGTH_LONG).show();
				} catch (SQLiteConstraintException e) {
					// A constraint violation means the insert clashed with an existing row, so it
					// gets its own message.
					Toast.makeText(
							CreateWaypointFromGpsDialogActivity.this,
							R.string.text_create_new_waypoint_failure_already_exists,
							Toast.LENGTH_LONG).show();
				} catch (InvalidWaypointException e) {
					Toast.makeText(CreateWaypointFromGpsDialogActivity.this,
							R.string.text_create_new_waypoint_failure,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		name.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				checkButtonEnabled();
			}
		});

		lat.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Text that DistanceUtil rejects with either exception leaves the formatted view
				// empty, and that empty view is what keeps OK disabled.
				try {
					latFormatted.setText(DistanceUtil
							.convertLatOrLonToPrettyString('N', 'S', lat
									.getText().toString()));
				} catch (NumberFormatException e) {
					// Display blank
					latFormatted.setText("");
				} catch (IllegalArgumentException e) {
					// Display blank
					latFormatted.setText("");
				}

				checkButtonEnabled();
			}
		});

		lon.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Same as the latitude watcher, with E and W as the hemisphere letters.
				try {
					lonFormatted.setText(DistanceUtil
							.convertLatOrLonToPrettyString('E', 'W', lon
									.getText().toString()));
				} catch (NumberFormatException e) {
					// Display blank
					lonFormatted.setText("");
				} catch (IllegalArgumentException e) {
					// Display blank
					lonFormatted.setText("");
				}

				checkButtonEnabled();
			}
		});

	}

	/**
	 * Checks the formatted coordinate views rather than the raw fields, so OK is enabled only when
	 * the name is non-empty and both coordinates were accepted by DistanceUtil.
	 */
	private void checkButtonEnabled() {
		okButton.setEnabled((name.getText().length() > 0) && (latFormatted.getText().length() > 0) && (lonFormatted.getText().length() > 0));
	}

	/**
	 * With the default threshold of 15, accuracy 10 fills the fields, while 15 or 20 shows the
	 * waiting message. A fix that reports no accuracy is accepted as is.
	 */
	public void onRaceUpdate() {
		Location l = app.getRaceLocationManager().getLastLocation();

		// If location accuracy is sufficient, update fields, else inform user
		// to wait...
		if (l.hasAccuracy()
				&& (l.getAccuracy() < this.gpsAccuracyPreference)) {
			doFieldUpdate(l);
		} else if (!l.hasAccuracy()) {
			doFieldUpdate(l);
		} else {
			// Inform user to wait for location
			gpsText.setText(R.string.text_waiting_for_accurate_gps_fix);
			rotatingImage.setVisibility(View.VISIBLE);
			checkButtonEnabled();
		}
	}

	/**
	 * Overwrites any coordinates the user typed with each qualifying fix.
	 */
	private void doFieldUpdate(Location l) {
		// Location accuracy sufficient
		lat.setText(String.valueOf(l.getLatitude()));
		lon.setText(String.valueOf(l.getLongitude()));

		// Update status text
		gpsText.setText(R.string.text_obtained_accurate_gps_fix);
		locationFields.setVisibility(View.VISIBLE);
		rotatingImage.setVisibility(View.INVISIBLE);
		checkButtonEnabled();
	}

	protected void onResume() {
		super.onResume();
		// The animation starts 100 ms later on the UI thread instead of directly.
		new Handler().postDelayed(new AnimationTimer(spinnerAnimation), 100);
	}

	/**
	 * A TimerTask used here only as a Runnable for Handler.postDelayed; run starts the spinner
	 * animation and then cancels the task.
	 */
	private static class AnimationTimer extends TimerTask {

		AnimationDrawable animation;

		public AnimationTimer(AnimationDrawable animation) {
			this.animation = animation;
		}

		@Override
		public void run() {
			animation.start();
			this.cancel();
		}

	}

	protected void onDestroy() {
		// Unregister listeners
		this.app.getRaceLocationManager()
				.unRegisterActivityAsListener(this);
		super.onDestroy();
	}

	/**
	 * A value that is not an integer resets the threshold to 15 instead of keeping the previous
	 * value.
	 */
	public void preferenceChange(PreferenceChangeEvent pce) {
		if (pce.getKey().equals("waypoint_create_gps_accuracy")) {
			try {
				gpsAccuracyPreference = Integer.valueOf(pce.getNewValue())
						.intValue();
			} catch (NumberFormatException e) {
				gpsAccuracyPreference = Integer.parseInt("15");
			}
		}
	}

	/**
	 * Hides the soft keyboard using the name field's window token instead of moving focus.
	 */
	@Override
	protected void gotoNextField() {
		mgr.hideSoftInputFromWindow(name.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
