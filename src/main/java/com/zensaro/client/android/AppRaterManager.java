/*
 * Derives whether the rate button shows from two race preference values, a finish count and a
 * no-thanks flag. incrementFinishLineCrossed raises the count, and neverShowAgain sets the flag,
 * which nothing here clears again.
 */
package com.zensaro.client.android;

import com.zensaro.client.android.application.RacePreferences;

/**
 * Decides when the tools menu offers the rate button: once enough races have been finished, until
 * the user says no thanks. Both are kept in the race preferences.
 */
public class AppRaterManager {

	static final String FINISH_LINE_CROSSED_COUNT = "finish_line_crossed_count";
	static final String DONT_SHOW_AGAIN = "rate_dont_show_again";
	static final long FINISHES_UNTIL_PROMPT = 3;

	public static void incrementFinishLineCrossed(RacePreferences prefs) {
		prefs.savePreference(FINISH_LINE_CROSSED_COUNT, prefs.getPreferences().getLong(FINISH_LINE_CROSSED_COUNT, 0) + 1);
	}

	public static boolean showRatingIcon(RacePreferences prefs) {
		// With the threshold of 3, a count of 2 gives false and a count of 3 gives true, unless
		// the flag is set.
		return !prefs.getPreferences().getBoolean(DONT_SHOW_AGAIN, false)
				&& prefs.getPreferences().getLong(FINISH_LINE_CROSSED_COUNT, 0) >= FINISHES_UNTIL_PROMPT;
	}

	static void neverShowAgain(RacePreferences prefs) {
		prefs.savePreference(DONT_SHOW_AGAIN, true);
	}
}
