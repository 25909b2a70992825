package com.zensaro.client.android.application;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * RaceLocationManager is an interface, required to be implemented by a class
 * whose purpose is to manage and broadcast location information. For the Android version,
 * GPS location and compass information are provided by the device, integrated and
 * provided to the RaceManager by an applications component of this class.
 * 
 */
public interface RaceLocationManager extends RaceUpdateManager,
												LocationListener {

	/**
	 * Gets the cumulative bearing of the locations.
	 *
	 * @return the average bearing
	 */
	public abstract int getAverageBearing();

	/**
	 * Gets the last location event.
	 *
	 * @return the last location
	 */
	public abstract Location getLastLocation();

	/**
	 * Checks if there is a current GPS fix.
	 *
	 * @return true, if there is a GPS fix
	 */
	public abstract boolean isGPSFix();

	/**
	 * Gets the elapsed time interval since the location was last updated.
	 *
	 * @return the elapsed since location
	 */
	public abstract long getElapsedSinceLocation();

	/**
	 * Gets the last fix, which might be an old one.
	 *
	 * @return the any location
	 */
	public abstract Location getAnyLocation();

	/**
	 * Gets the system location manager.
	 *
	 * @return the location manager
	 */
	public abstract LocationManager getLocationManager();
}
