package com.zensaro.client.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zensaro.client.android.AppRaterManager;
import com.zensaro.client.android.R;
import com.zensaro.client.android.application.LineCrossingWatcher;
import com.zensaro.client.android.application.LineCrossingWatcherImpl;
import com.zensaro.client.android.application.RaceChangeListener;
import com.zensaro.client.android.application.RaceLegChangeListener;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.application.RaceUpdateListener;
import com.zensaro.client.android.exception.LocationUnavailableException;
import com.zensaro.client.android.model.AndroidRace;

/**
 * Defines a service to track interesting events around the current race. It
 * monitors proximity to each mark and the crossing of start and finish lines,
 * advancing the racing leg or finishing the race accordingly, and shows status
 * bar notifications when the leg or race changes.
 * 
 */
public class RaceWatcherService extends Service implements RaceUpdateListener, RaceLegChangeListener, RaceChangeListener {
	private static final String TAG = "RaceWatcherService";

	private RaceManagerApplication app;
	private LineCrossingWatcher startlineCrosser;
	private LineCrossingWatcher finishlineCrosser;

	/**
	 * Registers for race updates if a race is already in progress.
	 */
	@Override
	public void onCreate() {
		app = (RaceManagerApplication) getApplication();
		// A sticky restart recreates the service with no caller, so a race still flagged as
		// running in preferences re-attaches its listeners here.
		if (app.getRacePreferences().getPreferences().getBoolean("is_racing", false)) {
			registerForRaceUpdates();
			app.getRaceEventLogger().registerForRaceUpdates();
		}
	}

	/**
	 * Logs the start id.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);

	}

	/**
	 * Logs the start id.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	/**
	 * This is used by this service for RaceManager updates.
	 */
	public void registerForRaceUpdates() {
		// The race may have changed since the last start, so its start line is read again.
		startlineCrosser = null;
		app.getRaceLocationManager().registerActivityAsListener(this);
		app.getRaceManager().registerAsLegListener(this);
		app.getRaceManager().registerAsRaceChangeListener(this);
		// A finished race gets the completion notice instead of a leg notice.
		if (app.getRaceManager().getCurrentRace().isRaceHasFinished()) {
			raceHasFinished();
		} else {
			int currentLeg = app.getRaceManager().getCurrentLeg();
			// A negative leg produces no notification.
			if (currentLeg >= 0) {
				String leg = getLegAsFriendlyString(currentLeg);
				try {
					app.showNotification(getString(R.string.text__race_in_progress), getString(R.string.text__current_leg) + " " + leg, getString(R.string.text__next_mark) + " "
							+ app.getRaceManager().getNextMark().toString());
				} catch (NullPointerException npe) {
					Log.e(TAG, "NullPointer when retreiving mark. " + npe.getCause());
				}
			}
		}
	}

	/**
	 * Stops the service receiving location and leg change updates. It also
	 * removes any notifications from the statusbar.
	 */
	public void unRegisterForRaceUpdates() {
		app.cancelNotification();
		app.getRaceLocationManager().unRegisterActivityAsListener(this);
		app.getRaceManager().unRegisterAsLegListener(this);
		app.getRaceManager().unRegisterAsRaceChangeListener(this);
	}

	/**
	 * On destroying this service we want to clean up and bail.
	 */
	@Override
	public void onDestroy() {
		unRegisterForRaceUpdates();
		app.getLocalyticsSession().tagEvent("Service Exiting", app.getMetrics());
		app.getLocalyticsSession().upload();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public RaceWatcherService getService() {
			return RaceWatcherService.this;
		}
	}

	/**
	 * Checks if we are within range of the current mark.
	 */
	@Override
	public void onRaceUpdate() {
		checkMarkProximity();
		app.addMetric("GPS Accuracy", app.getRaceLocationManager().getLastLocation().getAccuracy());

	}

	/**
	 * Advances the leg or finishes the race when a start or finish line is
	 * crossed, or when the current mark is within the configured proximity.
	 */
	private void checkMarkProximity() {
		// The proximity threshold comes from a string preference, defaulting to "50". With 50, a
		// mark 42.5 away advances the leg and one 50.1 away does not.
		float prox = Float.parseFloat(app.getRacePreferences().getPreferences().getString("auto_mark_proximity", "50"));
		// -1 means no location. Every branch below requires dist != -1, so no leg change or finish
		// happens without a fix.
		float dist = -1;
		try {
			dist = app.getRaceManager().getDistanceToCurrentMark();
		} catch (LocationUnavailableException e) {
			Log.d(TAG, "LocationUnavailableException trying to get Mark Proximity");
		}
		AndroidRace r = app.getRaceManager().getCurrentRace();
		// Branch order matters. On the start and finish legs a defined line takes precedence over
		// plain proximity, so being near a line end does not advance the race early.
		if (dist != -1 && !r.isRaceHasFinished() && r.currentLegIsStartLeg() && r.isStartlineAline()) {
			// Built lazily from the start line ends and kept until racing starts again or the race
			// changes.
			if (startlineCrosser == null) {
				startlineCrosser = LineCrossingWatcherImpl.create(r.getStartLinePort().getWaypoint().getLatitude(), r.getStartLinePort().getWaypoint().getLongitude(), r.getStartLineStarboard()
						.getWaypoint().getLatitude(), r.getStartLineStarboard().getWaypoint().getLongitude());
			}
			if (startlineCrosser.hasPassedYet(app.getRaceLocationManager().getLastLocation().getLatitude(), app.getRaceLocationManager().getLastLocation().getLongitude())) {
				app.getRaceManager().incrementLeg();
				app.getLocalyticsSession().tagEvent("Start Line Crossed", app.getMetrics());
			}

		} else if (dist != -1 && !r.isRaceHasFinished() && r.currentLegIsStartLeg() && dist <= prox) {
			app.getRaceManager().incrementLeg();
		} else if (dist != -1 && !r.isRaceHasFinished() && r.currentLegIsFinishLeg() && r.isFinishlineAline()) {
			// Rebuilt on the first update after each leg change, because raceLegChanged clears it.
			if (finishlineCrosser == null) {
				finishlineCrosser = LineCrossingWatcherImpl.create(r.getFinishLinePort().getWaypoint().getLatitude(), r.getFinishLinePort().getWaypoint().getLongitude(), r.getFinishLineStarboard()
						.getWaypoint().getLatitude(), r.getFinishLineStarboard().getWaypoint().getLongitude());
			}
			if (finishlineCrosser.hasPassedYet(app.getRaceLocationManager().getLastLocation().getLatitude(), app.getRaceLocationManager().getLastLocation().getLongitude())) {
				app.getRaceManager().setRaceAsFinished();
				app.getLocalyticsSession().tagEvent("Finish Line Crossed", app.getMetrics());
				AppRaterManager.incrementFinishLineCrossed(app.getRacePreferences());
			}
		} else if (dist != -1 && !r.isRaceHasFinished() && r.currentLegIsFinishLeg() && dist <= prox) {
			app.getRaceManager().setRaceAsFinished();
			app.getLocalyticsSession().tagEvent("Finish Line Crossed", app.getMetrics());
			AppRaterManager.incrementFinishLineCrossed(app.getRacePreferences());
		} else if (dist != -1 && dist <= prox && !r.isRaceHasFinished()) {
			app.getRaceManager().incrementLeg();
		}
	}

	@Override
	public void raceLegChanged(final int markNumber) {
		// Whenever the leg in the race changes, pop a notification in the
		// status bar with the current leg, and the next mark to race to.
		// Try to avoid sending a notification if the race has finished.
		doLegNotification(markNumber);
		// We always set this to null so if the leg changes we immediately start
		// recalculating the next leg when it comes up.
		finishlineCrosser = null;
	}

	@Override
	public void onRaceChanged() {
		startlineCrosser = null;
		if (app.isRacing()) {
			doLegNotification(app.getRaceManager().getCurrentLeg());
		}
	}

	/**
	 * Shows nothing once the race has finished or racing has stopped.
	 */
	public void doLegNotification(int currentLeg) {
		if (!app.getRaceManager().getCurrentRace().isRaceHasFinished() && app.isRacing()) {
			String leg = getLegAsFriendlyString(currentLeg);
			try {
				app.showNotification(getString(R.string.text__current_leg) + " " + leg, getString(R.string.text__current_leg) + " " + leg,
						getString(R.string.text__next_mark) + " " + app.getRaceManager().getNextMark().toString());
			} catch (NullPointerException npe) {
				Log.e(TAG, "NullPointer when retreiving mark. " + npe.getCause());
			}
		}
	}

	/**
	 * The result starts with a space, and callers add another. With 5 marks, leg 3 gives " 3", leg
	 * 6 gives the finish text and leg 0 gives the start text.
	 */
	private String getLegAsFriendlyString(int currentLeg) {
		String leg = " " + String.valueOf(currentLeg);
		if (currentLeg > app.getRaceManager().getMarkListLength()) {
			leg = " " + getString(R.string.text_finish);
		} else if (currentLeg == 0) {
			leg = " " + getString(R.string.text_start);
		}
		return leg;
	}

	@Override
	public void raceHasFinished() {
		app.showNotification(getString(R.string.text__race_completed), getString(R.string.text__race_completed), "");

	}

	@Override
	public void raceHasStarted() {
		app.showNotification(getString(R.string.text__race_started), getString(R.string.text__race_started), "");

	}
}
