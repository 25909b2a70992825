// Stand-in for the Crashlytics crash-reporting library: a no-op that sends nothing anywhere.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }

    public static void log(String message) {
    }

    /**
     * The throwable is dropped here, while Crashlytics records it as a non-fatal report for a
     * later upload.
     */
    public static void logException(Throwable throwable) {
    }
}
