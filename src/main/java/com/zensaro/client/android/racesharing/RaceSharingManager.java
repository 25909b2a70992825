/*
 * Only stores the context and application given to its constructor; it defines no methods.
 */
package com.zensaro.client.android.racesharing;

import android.content.Context;

import com.zensaro.client.android.application.RaceManagerApplication;

public class RaceSharingManager {

	Context					ctx;
	RaceManagerApplication	app;

	public RaceSharingManager(Context c, RaceManagerApplication app) {
		this.ctx = c;
		this.app = app;
	}
}
