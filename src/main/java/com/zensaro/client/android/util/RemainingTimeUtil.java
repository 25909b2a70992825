/*
 * Formats a count of seconds as a zero-padded "HH:MM:SS" string for countdown display, showing
 * "-:--:--" from one full day upward.
 */
package com.zensaro.client.android.util;

/*
 * Formats the remaining time of count down timers.
 */
public final class RemainingTimeUtil {

    public static final int ONE_MINUTE = 60;

    public static final int TEN_MINUTE = 10 * ONE_MINUTE;

    public static final int ONE_HOUR = 60 * ONE_MINUTE;

    public static final int ONE_DAY = 24 * ONE_HOUR;

    public static final CharSequence COLON = ":";

    public static String getFormatttedRemaingTime(int secondsRemaining) {

        StringBuffer sb = new StringBuffer();
        int remainingSeconds = secondsRemaining;

        // Examples: 86400 gives "-:--:--", 3725 gives "01:02:05", 125 gives "00:02:05" and 45
        // gives "00:00:45".
        if (remainingSeconds >= ONE_DAY) {
            sb.append( "-:--:--");
        } else if (remainingSeconds >= ONE_HOUR) {
            // Hours, then minutes, then seconds are taken off in turn by division and remainder.
            sb.append(pad(remainingSeconds / ONE_HOUR)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_HOUR;
            sb.append(pad(remainingSeconds / ONE_MINUTE)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_MINUTE;
            sb.append(pad(remainingSeconds));
        } else if (remainingSeconds >= TEN_MINUTE) {
            sb.append(pad(remainingSeconds / ONE_HOUR)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_HOUR;
            sb.append(pad(remainingSeconds / ONE_MINUTE)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_MINUTE;
            sb.append(pad(remainingSeconds));
        } else if (remainingSeconds >= ONE_MINUTE) {
            sb.append(pad(remainingSeconds / ONE_HOUR)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_HOUR;
            sb.append(pad(remainingSeconds / ONE_MINUTE)).append(COLON);
            remainingSeconds = remainingSeconds % ONE_MINUTE;
            sb.append(pad(remainingSeconds));
        } else {
            sb.append("00").append(COLON).append("00").append(COLON);
            sb.append(pad(remainingSeconds));
        }
        return sb.toString();

    }

    /**
     * Adds a leading zero below 10; for non-negative input the hours stay below 24, so two digits
     * always suffice.
     */
    private static String pad(int n) {
        if (n < 10) {
            return "0" + String.valueOf(n);
        }
        return String.valueOf(n);
    }
}
