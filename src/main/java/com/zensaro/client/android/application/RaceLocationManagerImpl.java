package com.zensaro.client.android.application;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.zensaro.client.android.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class provides access to the Android system LocationManager and, because
 * the Android system service only provides a single instance of LocationManager
 * and we may have one or more disparate UI elements making use of
 * location data, it allows us to manage the notification of those UI elements
 * with a position report whenever it is updated.
 * 
 */
public class RaceLocationManagerImpl implements RaceLocationManager, GpsStatusInfo {

	private static final String TAG = "RaceLocationManagerImpl";
	private Context ctx;
	private RaceManagerApplication app;
	private Location mLastValidLocation; // The last known good location
	private long mLastValidLocationMillis; // elapsedRealtime when we last saw a
											// good location
	private Location mLastLocationEvent; // We store all location events we see
											// for
											// info on event, but only use the
											// last valid location for bearings
	// &c
	private long mLastLocationMillis; // elapsedRealtime when we last saw any
										// location events - good or not

	private MyGPSListener gpsListener;
	private Collection<RaceUpdateListener> raceUpdateListeners;
	private LocationManager lm;
	private boolean isGPSFix;
	
	/**
	 * lm is looked up lazily by getLocationManager(), so every method that uses lm calls it first.
	 */
	public RaceLocationManagerImpl(RaceManagerApplication app, Context ctx)
	{
		this.app = app;
		this.ctx = ctx;		
	}

	@Override
	public int getAverageBearing() {
		return 0;
	}

	@Override
	public Location getLastLocation() {
		// Valid fixes expire after 60 seconds, so callers must handle null even while updates are
		// arriving.
		if ((SystemClock.elapsedRealtime() - mLastValidLocationMillis) < 60000) {
			return mLastValidLocation;
		} else
			return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			mLastLocationMillis = SystemClock.elapsedRealtime();
			mLastLocationEvent = location;
			// isGPSFix() runs after mLastLocationMillis and mLastLocationEvent are set, so it
			// judges this very location. Only such locations are kept as valid and passed on.
			if (isGPSFix()) {
				mLastValidLocation = location;
				mLastValidLocationMillis = mLastLocationMillis;
				// We just echo the fix on for listeners to update the UI
				// with the correct frequency and any filtering they may wish
				// to implement
				notifyRaceUpdateListeners();
				// The RaceManager wants the raw information
				app.getRaceManager().addLocation(location);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		;
	}

	@Override
	public void onProviderEnabled(String provider) {
		;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		;
	}

	@Override
	public void registerActivityAsListener(RaceUpdateListener listener) {
		// The list is created on first registration; unRegisterActivityAsListener accepts a null
		// list.
		if (raceUpdateListeners == null) {
			raceUpdateListeners = new ArrayList<RaceUpdateListener>();
		}
		// A listener already in the list is ignored, so each listener is counted once.
		if (!raceUpdateListeners.contains(listener)) {
			getLocationManager();
			if (gpsListener == null) {
				gpsListener = new MyGPSListener();
			}

			raceUpdateListeners.add(listener);
			// This check always passes after add, so updates are requested again for every new
			// listener. Passing the same LocationListener replaces the earlier request. The
			// arguments are a minimum of 10 ms and 0 meters between updates.
			if (raceUpdateListeners.size() >= 1) {
				try {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10,
							0, this);
					try {
						lm.addGpsStatusListener(gpsListener);
					} catch (UnsupportedOperationException e) {
						// Newer platforms have no GpsStatus listeners; the fix test does not need one.
					}
					app.startRaceWatcherService();
				} catch (IllegalArgumentException e) {
					app.showNotification(
							ctx.getString(R.string.text_title__no_gps_available),
							ctx.getString(R.string.text_title__no_gps_available),
							ctx.getString(R.string.text__no_gps_long_message));
				}
			}
			Log.d(TAG, "added listener " + listener.toString() + " ("
					+ raceUpdateListeners.size() + " still listening)");
		}
	}

	@Override
	public LocationManager getLocationManager() {
		if (lm == null) {
			lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		}
		return lm;
	}

	@Override
	public void unRegisterActivityAsListener(RaceUpdateListener listener) {

		if (raceUpdateListeners != null && listener != null && raceUpdateListeners.contains(listener)) {
			raceUpdateListeners.remove(listener);
			Log.d(TAG, "removed listener" + listener.toString() + " ("
					+ raceUpdateListeners.size() + " still listening)");
		}
		getLocationManager();

		// This also runs when the listener was not registered, so any call made with an empty list
		// stops GPS updates and the watcher service.
		if (raceUpdateListeners == null || raceUpdateListeners.size() == 0) {
			// we can kill the update if there are no activities listening
			try {
				lm.removeGpsStatusListener(gpsListener);
			} catch (UnsupportedOperationException e) {
				// never added on platforms without GpsStatus listeners
			}
			lm.removeUpdates(this);
			app.stopRaceWatcherService();
		}

	}

	@Override
	public void notifyRaceUpdateListeners() {
		if (raceUpdateListeners != null) {
			for (RaceUpdateListener l : new ArrayList<RaceUpdateListener>(raceUpdateListeners)) {
				l.onRaceUpdate();
			}
		}
	}

	/**
	 * A fix needs an event younger than 3 seconds. Example: 2.5 s old with accuracy 0 fails, 2.5 s
	 * old without accuracy passes, and anything 3 s or older fails.
	 */
	@Override
	public boolean isGPSFix() {
		// A fix counts if the last location event is recent and either has
		// a positive accuracy or no accuracy at all
		return mLastLocationEvent != null
				&& ((SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000
						&& mLastLocationEvent.hasAccuracy()
						&& mLastLocationEvent.getAccuracy() > 0
				|| (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000
						&& !mLastLocationEvent.hasAccuracy());
	}

	private class MyGPSListener implements GpsStatus.Listener {
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
					|| event == GpsStatus.GPS_EVENT_FIRST_FIX) {

				// Check if we stopped receiving fixes a while back
				if (mLastLocationEvent != null) {
					// This listener uses a stricter rule than isGPSFix(): a location without
					// accuracy counts as no fix here.
					isGPSFix = ((SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000
							&& mLastLocationEvent.hasAccuracy() && mLastLocationEvent
							.getAccuracy() > 0) ? true : false;
				}
			} else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
				isGPSFix = true;
			}
		}
	}

	@Override
	public long getElapsedSinceLocation() {
		// Whole seconds, truncated. Before any location event mLastLocationMillis is 0, so this
		// gives the seconds since boot.
		return (SystemClock.elapsedRealtime() - mLastLocationMillis) / 1000;
	}

	@Override
	public boolean isGpsLocationEnabled() {
		getLocationManager();
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public boolean isGsmLocationEnabled() {
		getLocationManager();
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public Intent getLocationPreferencesIntent() {
		return new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	}

	@Override
	public Location getAnyLocation() {
		// Preference order: the last valid fix of any age, then the last known GPS location, then
		// the last known network location, otherwise null.
		return mLastValidLocation != null ? mLastValidLocation :
				  getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER) != null ? getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER)
				: getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null ? getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
				: null;
	}
}
