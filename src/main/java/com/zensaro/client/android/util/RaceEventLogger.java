/*
 * Turns race events and location updates into RaceLogEvent records. Each event runs through
 * doLogEvent, which stores a record in the database at most once per minute of GPS fix time. It
 * also sends the records buffered since the last upload through RaceProgressAsyncTask at most once
 * per five minutes, unless the event forces either step. The constructor registers only with the
 * location manager; registerForRaceUpdates adds the leg and race-change listeners, which
 * unRegisterForRaceUpdates removes.
 */
package com.zensaro.client.android.util;

import android.location.Location;

import com.zensaro.client.android.application.RaceChangeListener;
import com.zensaro.client.android.application.RaceLegChangeListener;
import com.zensaro.client.android.application.RaceLocationManager;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.application.RaceUpdateListener;
import com.zensaro.client.android.raceprogress.RaceProgressAsyncTask;
import com.zensaro.client.android.webapi.WebRequestFetcherImpl;
import com.zensaro.model.RaceLogEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RaceEventLogger implements RaceChangeListener,
        RaceLegChangeListener, RaceUpdateListener {

    private static final String TAG = RaceEventLogger.class.getName();

    RaceManagerApplication app;

    RaceLocationManager locManager;

    /**
     * Both timestamps are in location fix time, not device time; starting at 0 lets the first GPS
     * fix pass both checks.
     */
    long lastDbUpdateMillis = 0L;

    long lastWebUpdateMillis = 0L;

    // We allow 1 update/min to db and 1 update/5min to the web.
    private static final long ONE_MINUTE = 1000L * 60L;

    private static final long FIVE_MINUTES = 5L * ONE_MINUTE;

    /**
     * Wrapped with Collections.synchronizedList; holds the events stored since the last upload.
     */
    List<RaceLogEvent> events;

    public RaceEventLogger(RaceManagerApplication application) {
        super();
        this.app = application;
        this.locManager = app.getRaceLocationManager();
        locManager.registerActivityAsListener(this);
        this.events = Collections
                .synchronizedList(new ArrayList<RaceLogEvent>());
    }

    public void registerForRaceUpdates() {
        this.app.getRaceLocationManager().registerActivityAsListener(this);
        app.getRaceManager().registerAsLegListener(this);
        app.getRaceManager().registerAsRaceChangeListener(this);
    }

    public void unRegisterForRaceUpdates() {
        this.app.getRaceLocationManager().unRegisterActivityAsListener(this);
        app.getRaceManager().unRegisterAsLegListener(this);
        app.getRaceManager().unRegisterAsRaceChangeListener(this);
    }

    @Override
    public void raceHasFinished() {
        // Finish forces both steps, so the final record and everything buffered go out together.
        doLogEvent("F", true, true);
    }

    @Override
    public void raceHasStarted() {
        doLogEvent("S", true, false);
    }

    @Override
    public void raceLegChanged(int newLeg) {
        // Leg changes force a database write but still wait for the five-minute gap before upload.
        doLogEvent("R", true, false);
    }

    @Override
    public void onRaceChanged() {
    }

    @Override
    public void onRaceUpdate() {
        // Periodic updates are never forced, so both throttles apply to them.
        doLogEvent("0", false, false);
    }

    private void doLogEvent(String eventType, boolean forceDbUpdate,
            boolean forceWebUpdate) {
        // Returns early when there is no fix or the fix did not come from the gps provider, so
        // network fixes never enter the log.
        if (null == locManager.getLastLocation() ||!locManager.getLastLocation().getProvider().equalsIgnoreCase("gps")) {
            return;
        }
        long locTime = locManager.getLastLocation().getTime();

        // Example: with the last record stored at fix time 600000 ms, a fix at 660000 is skipped
        // and one at 660001 is stored.
        if (forceDbUpdate || locTime > lastDbUpdateMillis + ONE_MINUTE) {
            Location loc = locManager.getLastLocation(); // potentially changed
            // The fix time is recorded in seconds.
            RaceLogEvent newEvent = RaceLogEvent.create(locTime / 1000L,
                    eventType, app.getRaceManager().getCurrentRace()
                            .getCurrentLeg(), loc.getLatitude(),
                            loc.getLongitude(), loc.getBearing(), loc.getSpeed(), "", app.getRaceManager()
                                    .getCurrentRace().getUuid());

            app.getDB().addLogEntry(newEvent);
            events.add(newEvent);
            lastDbUpdateMillis = locTime;
        }

        if (forceWebUpdate || locTime > lastWebUpdateMillis + FIVE_MINUTES) {
            lastWebUpdateMillis = locTime;
            RaceProgressAsyncTask rp = new RaceProgressAsyncTask(app,
                    new WebRequestFetcherImpl(app.getHmacKey(), app.getVersionName()));
            // The task receives a copy, so clearing the buffer on the next line does not empty the
            // list being sent.
            rp.execute(new ArrayList<RaceLogEvent>(events));
            events.clear();
        }
    }
}
