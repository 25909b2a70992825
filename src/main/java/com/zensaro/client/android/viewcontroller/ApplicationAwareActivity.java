/*
 * Casts the Application to RaceManagerApplication in onCreate, so subclasses can use app only
 * after calling super.onCreate. The GPS dialog cannot be dismissed with back: yes goes through the
 * overridable launchGpsOptions, and no just cancels.
 */
package com.zensaro.client.android.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;

/**
 * Base of the app's activities: gives them the application as app, set in onCreate.
 */
public class ApplicationAwareActivity extends Activity {

	protected RaceManagerApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the manifest names RaceManagerApplication as
		// the application class.
		app = (RaceManagerApplication) getApplication();
	}

	/**
	 * Tells the user that GPS is off; yes opens the location settings.
	 */
	protected void buildAlertMessageNoGps() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.text_gps_disabled)
				.setCancelable(false)
				.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						launchGpsOptions();
					}
				})
				.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create().show();
	}

	/**
	 * Opens the location settings. Subclasses that want to know when the user comes back start
	 * it for a result instead.
	 */
	protected void launchGpsOptions() {
		// Takes the settings intent from the application's GpsStatusInfo, so which screen opens is
		// decided there.
		startActivity(app.getGpsStatusInfo().getLocationPreferencesIntent());
	}
}
