/*
 * Implements RacePreferences over one SharedPreferences instance, caching only the race uuid in a
 * field while every other getter reads the store on each call. The constructor registers this
 * object as a change listener, loads the uuid, and selects that race in the application's race
 * manager when the uuid starts with "ra__". Any stored change triggers loadPreferences again, so
 * the cached uuid follows writes made here or elsewhere. savePreferences takes the uuid from the
 * race manager's current race and writes it back.
 */
package com.zensaro.client.android.application;

import android.content.SharedPreferences;

import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

public class RacePreferencesImpl implements RacePreferences, PreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	private @SuppressWarnings("unused") static final String TAG = "RacePreferences";
	private SharedPreferences settings;
	private String raceUuid;
	private RaceManagerApplication app;
	
    public RacePreferencesImpl(RaceManagerApplication app, SharedPreferences settings) {
    	this.app = app;
    	this.settings = settings;
    	// Registered before the first load so that any later key change, including commits made by
    	// this class, refreshes raceUuid.
    	settings.registerOnSharedPreferenceChangeListener(this);
    	loadPreferences();
		// A missing key loads as "", which fails the prefix test, so no race is selected on a
		// first run.
		if (raceUuid.startsWith("ra__")) {
			app.getRaceManager().setRace(raceUuid);
		}
    }
    
    @Override
    public boolean loadPreferences() {
    	// getString throws ClassCastException when the key holds a non-string value; the method
    	// then reports false and leaves raceUuid unchanged.
    	boolean loadSuccessful = false;
		try {
			raceUuid = settings.getString("race_uuid", "");
			loadSuccessful = true;
		} catch (ClassCastException cce) {
		} catch (NumberFormatException nfe) {
		}
		return loadSuccessful;
    }
 
	@Override
	public boolean savePreference(String key, boolean value) {
		
		// commit writes synchronously and returns false if the write could not be persisted, which
		// is passed back to the caller.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	@Override
	public boolean savePreference(String key, String value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	@Override
	public boolean savePreference(String key, long value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		return editor.commit();
	}
	
	@Override
	public SharedPreferences getPreferences() {
		return settings;
	}
	
	@Override
	public void savePreferences() {
		SharedPreferences.Editor editor = settings.edit();
		// Needs the race manager to have a current race, because its uuid is read while the edit
		// is built.
		saveRaceUuidPref(editor);
		editor.commit();
	}

	private void saveRaceUuidPref(SharedPreferences.Editor editor) {
		editor.putString("race_uuid", app.getRaceManager().getCurrentRace().getUuid());
	}

	@Override
	public String getRaceUuid() {
		return raceUuid;
	}

	@Override
	public boolean isKeepScreenOn() {
		return settings.getBoolean("prevent_screen_sleep", false);
	}


	@Override
	public boolean isScreenLockOn() {
		// Unlike the screen-sleep setting, this defaults to true when the key has never been
		// saved.
		return settings.getBoolean("show_on_lock_screen", true);
	}

	@Override
	public String getSpeedUnit() {
		//knots default
		return settings.getString("speed_unit", "knots");
	}


	@Override
	public String getLargeDistanceUnit() {
		//nautical miles default
		return settings.getString("large_distance_unit", "nautmile");
	}
	
	@Override
	public String getSmallDistanceUnit() {
		//metres default
		return settings.getString("small_distance_unit", "metres");
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent pce) {
		// The java.util.prefs callback does the same full reload as the SharedPreferences callback
		// below.
		loadPreferences();		
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key is ignored; every change reloads the uuid, since loading reads only that one
		// key.
		loadPreferences();
	}

	@Override
	public String getDeclinationUnit() {
		return settings.getString("compass_declination_value", "truenorth");
	}

	@Override
	public boolean isFirstRunCompleted() {
		return settings.getBoolean("wizard_completed", false);
	}

	@Override
	public boolean hasAcceptedEula() {
		return settings.getBoolean("conditions_agreed", false);
	}

	@Override
	public int getLocationFormat() {
		// Returns 2 when no location format has been stored.
		return settings.getInt("location_format", 2);
	}

}
