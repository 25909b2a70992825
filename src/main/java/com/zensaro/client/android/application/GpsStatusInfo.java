/*
 * Lets callers check GPS and network location separately and get an Intent that opens the location
 * settings.
 */
package com.zensaro.client.android.application;

import android.content.Intent;

/**
 * Tells which location providers are switched on and how to reach their settings.
 */
public interface GpsStatusInfo {

	public boolean isGpsLocationEnabled();

	public boolean isGsmLocationEnabled();

	public Intent getLocationPreferencesIntent();
}
