/*
 * Turns a race share broadcast into a start of RaceSharingService with the add-race-stub job,
 * copying the sender address and short race id extras across. Its constants also name the extras
 * and job values that RaceSharingService reads.
 */
package com.zensaro.client.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zensaro.client.android.service.RaceSharingService;

public class ZensaroProtocolBroadcastReceiver extends BroadcastReceiver {
    /**
     * SmsReceiver uses this action for its explicit broadcast. onReceive never checks the action,
     * so any intent delivered here starts the stub job.
     */
    public final static String START_FROM_CUSTOM_SCHEME = "com.zensaro.mobile.android.sms.ZensaroProtocolBroadcastReceiver.START_FROM_CUSTOM_SCHEME";
    private static final String TAG = "ZensaroProtocolBroadcastReceiver";
    public static final String ADD_RACE_STUB = "INSERT_SHORT_RACE_ID";
    public static final String DOWNLOAD_SHARED_RACES = "DOWNLOAD_SHARED_RACES";
    public static final String UPLOAD_SHARED_RACE = "UPLOAD_SHARED_RACE";
    public static final String SERVICE_START_REASON = "SERVICE_TASK";
    public static final String FROM_STRING = "SENDER_ADDRESS";
    public static final String RACE_STATUS = "RACE_STATUS";
    public static final String RACE_UUID = "RACE_UUID";
    public static final String RACE_SHORT_ID = "RACE_SHORT_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "*****************************************");
        Log.d(TAG, "* " + intent.getAction());
        Log.d(TAG, "*****************************************");
        Intent inny = new Intent(context, RaceSharingService.class);
        inny.putExtra(FROM_STRING, intent.getStringExtra(FROM_STRING));
        inny.putExtra(RACE_SHORT_ID, intent.getStringExtra(RACE_SHORT_ID));
        // Absent extras pass through as null, since getStringExtra returns null for missing keys.
        inny.putExtra(SERVICE_START_REASON, ADD_RACE_STUB);
        context.startService(inny);
    }
}
