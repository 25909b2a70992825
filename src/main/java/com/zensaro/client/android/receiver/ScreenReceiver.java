/*
 * Acts only on the screen-off broadcast and ignores every other action. It starts the race view
 * activity, bringing an existing instance to the front of its task instead of creating another
 * one.
 */
package com.zensaro.client.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensaro.client.android.viewcontroller.RaceViewActivity;

/**
 * Registered while racing: when the screen goes off, race mode is brought to the front so it is
 * what the sailor sees when the screen comes back on.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			Intent i = new Intent(context, RaceViewActivity.class);
			// A receiver's context is not an activity, so the start needs a new task flag.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(i);
		}
	}
}
