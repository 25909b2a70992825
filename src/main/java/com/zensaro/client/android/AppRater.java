/*
 * Shows a three-button rating dialog. Only the negative button changes any state: it records
 * through AppRaterManager that the prompt must not come back. The neutral button has no listener,
 * so it just dismisses the dialog and the prompt can appear again.
 */
package com.zensaro.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zensaro.client.android.application.RacePreferences;

/**
 * Asks the user to rate the app: rate opens the store page, later just closes, no thanks stops
 * AppRaterManager offering it again.
 */
public class AppRater {

	public static void showRateDialog(final Context context, final RacePreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_zensaro)
				.setMessage("If you enjoy Zensaro, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton(R.string.rate_zensaro, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The market URI is built from the running app's package name, so the same
						// code opens the right store page for whatever id the app is installed
						// under.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton(R.string.maybe_later, null)
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppRaterManager.neverShowAgain(prefs);
					}
				})
				.create().show();
	}
}
