/*
 * Declares the settings contract for the race manager on top of Android SharedPreferences: key
 * names, default values for units and thresholds, typed save methods and one getter per setting.
 * The cached race uuid is read by loadPreferences and written back by savePreferences, while the
 * other getters read single settings.
 */
package com.zensaro.client.android.application;

import android.content.SharedPreferences;

public interface RacePreferences {
	
    public static final String WIZARD_COMPLETED = "wizard_completed";
    public static final String CONDITIONS_AGREED = "conditions_agreed";
    public static final String IS_RACING = "is_racing";
    public static final String LOCATION_FORMAT = "location_format";
    public static final String AUTO_MARK_PROXIMITY_PREF_KEY = "auto_mark_proximity";
    public static final String WAYPOINT_CREATE_GPS_ACCURACY_PREF_KEY = "waypoint_create_gps_accuracy";

    
	/**
	 * Defaults are kept as strings, and the unit defaults repeat the literals used in
	 * RacePreferencesImpl's getters, so changing one means changing both.
	 */
	public static final String DEFAULT_WAYPOINT_CREATE_GPS_ACCURACY = "15";
	public static final String DEFAULT_AUTO_MARK_PROXIMITY = "50";
	public static final String DEFAULT_DECLINATION_UNIT = "truenorth";
	public static final String DEFAULT_SPEED_UNIT = "knots";
	public static final String DEFAULT_LARGE_DISTANCE_UNIT = "nautmile";
	public static final String DEFAULT_SMALL_DISTANCE_UNIT = "metres";
	
	
	/**
	 * Each typed save returns whether the write was stored; RacePreferencesImpl returns the result
	 * of a synchronous commit.
	 */
	public boolean savePreference(String Key, boolean value);
	public boolean savePreference(String Key, long value);
	public boolean savePreference(String Key, String value);
	public void savePreferences();
	public SharedPreferences getPreferences();
	public String getRaceUuid();
	public int getLocationFormat();
	public boolean isKeepScreenOn();
	public boolean isScreenLockOn();
	public String getSpeedUnit();
	public String getLargeDistanceUnit();
	public String getSmallDistanceUnit();
	public String getDeclinationUnit();
	public boolean isFirstRunCompleted();
	public boolean hasAcceptedEula();
	boolean loadPreferences();


}
