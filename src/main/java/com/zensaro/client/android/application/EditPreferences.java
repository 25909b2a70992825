/*
 * Shows the preference screen built from the preferences XML resource and logs its opening as an
 * analytics event.
 */
package com.zensaro.client.android.application;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zensaro.client.android.R;

/**
 * Activity showing the application preferences.
 */
public class EditPreferences extends PreferenceActivity {

	private RaceManagerApplication app;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the running Application implements
		// RaceManagerApplication; it must come before the tagging step below, which uses app.
		app = (RaceManagerApplication) getApplication();
		addPreferencesFromResource(R.xml.preferences);
		app.getLocalyticsSession().tagEvent("Settings Activity Started");
	}

}
