/*
 * Runs background race-sharing jobs, chosen by the SERVICE_START_REASON extra of each start
 * intent: adding a race stub from a short id and sender, downloading shared races for authorised
 * races, or uploading one race by UUID. The extra names and job values are the constants of
 * ZensaroProtocolBroadcastReceiver. Only the stub job calls stopSelf here. The two web jobs go to
 * async tasks, each built with a fetcher made from the application's HMAC key and version name.
 */
package com.zensaro.client.android.service;

import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.ADD_RACE_STUB;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.DOWNLOAD_SHARED_RACES;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.FROM_STRING;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.RACE_SHORT_ID;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.RACE_UUID;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.SERVICE_START_REASON;
import static com.zensaro.client.android.sms.ZensaroProtocolBroadcastReceiver.UPLOAD_SHARED_RACE;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.racesharing.RetrieveSharedRacesAsyncTask;
import com.zensaro.client.android.racesharing.ShareRaceAsyncTask;
import com.zensaro.client.android.webapi.WebRequestFetcherImpl;
import com.zensaro.model.Race;

import java.util.ArrayList;

public class RaceSharingService extends Service {
    private static final String TAG = "RaceSharingService";

    private RaceManagerApplication app;

    @Override
    public void onCreate() {
        // The cast requires the app to run under RaceManagerApplication, or it throws
        // ClassCastException; every job in onStart then uses this cached reference.
        app = (RaceManagerApplication) getApplication();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // A sticky restart after the process was killed brings no intent, so there is no job.
        if (intent == null) {
            return;
        }

        // The three reason checks are separate ifs, but the reason constants all differ, so at
        // most one job runs per start.
        if (intent.getStringExtra(SERVICE_START_REASON).equals(ADD_RACE_STUB)) {
            app.addRaceStub(intent.getStringExtra(RACE_SHORT_ID), intent.getStringExtra(FROM_STRING));
            this.stopSelf();
        }

        if (intent.getStringExtra(SERVICE_START_REASON).equals(DOWNLOAD_SHARED_RACES)) {
            RetrieveSharedRacesAsyncTask task = new RetrieveSharedRacesAsyncTask(app, new WebRequestFetcherImpl(app.getHmacKey(), app.getVersionName()));
            Log.d(TAG, "Executing RetrieveSharedRacesAsyncTask");
            // Passes a one-element array holding the list of races in state RACE_STATUS_AUTHD as
            // the task's varargs parameter.
            task.execute(new ArrayList[] { app.getDB().getRacesWithState(Race.RACE_STATUS_AUTHD) });
        }

        if (intent.getStringExtra(SERVICE_START_REASON).equals(UPLOAD_SHARED_RACE)) {
            ShareRaceAsyncTask task = new ShareRaceAsyncTask(app, new WebRequestFetcherImpl(app.getHmacKey(), app.getVersionName()));
            Log.d(TAG, "Executing ShareRaceAsyncTask");
            // getStringExtra returns null when the extra is absent, and that null is handed to the
            // task unchanged.
            task.execute(intent.getStringExtra(RACE_UUID));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * One binder per service instance; a bound client calls getService to reach this object
     * directly, which works only within the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RaceSharingService getService() {
            return RaceSharingService.this;
        }
    }
}
