/*
 * Turns typed latitude and longitude text into decimal degrees, and decimal degrees back into
 * degrees-and-minutes text. Each convert method tries four regexes in turn. These cover
 * degrees-minutes-seconds and degrees-decimal-minutes, each with the hemisphere mark either after
 * or before the number. The method rebuilds a "D:M:S" or "D:M" string with a leading minus for
 * south or west and hands it to Location.convert. Text that no pattern accepts is parsed as a
 * plain decimal, and the result is range-checked, so failures surface as NumberFormatException or
 * IllegalArgumentException.
 */
package com.zensaro.client.android.util;

import android.location.Location;

import com.zensaro.client.android.sms.SmsReceiver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GpsWaypointFormatter {

    /**
     * Each pair of patterns keeps the same group numbers: the hemisphere group sits at one end and
     * an empty "()" group at the other. Groups 2 to 5 therefore mean the same in both, and the
     * unused end yields "" rather than null. The hemisphere mark is optional, so "51 30 15"
     * matches here as a positive value.
     */
    public final static Pattern latPattern1 = Pattern
            .compile("^()\\s*(\\d{1,2})[:\\s](\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*([-+NnSs]{0,1})$");

    public final static Pattern latPattern2 = Pattern
            .compile("^([-+NnSs]{0,1})\\s*(\\d{1,2})[:\\s](\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*()$");

    /**
     * Degrees and minutes only; group 4 carries decimal minutes, as in "51:30.25S".
     */
    public final static Pattern latPattern3 = Pattern
            .compile("^()\\s*(\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*([-+NnSs]{0,1})$");

    public final static Pattern latPattern4 = Pattern
            .compile("^([-+NnSs]{0,1})\\s*(\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*()$");

    /**
     * Longitude allows up to three degree digits and E/W marks; otherwise the groups mirror the
     * latitude patterns.
     */
    public final static Pattern lonPattern1 = Pattern
            .compile("^()\\s*(\\d{1,3})[:\\s](\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*([-+WwEe]{0,1})$");

    public final static Pattern lonPattern2 = Pattern
            .compile("^([-+WwEe]{0,1})\\s*(\\d{1,3})[:\\s](\\d{1,2})[:\\s](\\d{1,2})([\\.\\d]*)\\s*()$");

    public final static Pattern lonPattern3 = Pattern
            .compile("^()\\s*(\\d{1,3})[:\\s](\\d{1,2})([\\.\\d]*)\\s*([-+WwEe]{0,1})$");

    public final static Pattern lonPattern4 = Pattern
            .compile("^([-+WwEe]{0,1})\\s*(\\d{1,3})[:\\s](\\d{1,2})([\\.\\d]*)\\s*()$");

    public String parseLatitiude(String lat) {

        return null;
    }

    public String parseLongitude(String lon) {

        return null;
    }

    public static final char DEGREES_SYMBOL = (char) 0x00B0;

    /**
     * Checks whether the string matches the degrees, minutes, seconds
     * latitude pattern.
     * 
     * @param wp
     * @return true if it matches
     */
    public static final boolean match(String wp) {
        // Only latPattern1 is tried, so a leading hemisphere mark or a degrees-minutes form
        // returns false.
        if (latPattern1.matcher(wp).find()) {
            return true;
        }
        return false;
    }

    public static String getRaceIdFromUrl(String url) {
        return SmsReceiver.getRaceIdFromUrl(url);
    }

    public static double convertLatToDouble(String coordLine)
            throws NumberFormatException, IllegalArgumentException {
        double res = 0.0d;
        if (latPattern1.matcher(coordLine).find()) {
            // A fresh matcher is needed because the one used in the test is discarded, and find
            // must run before group can be read. Example: "51 30 15.5 N" gives groups 51, 30, 15,
            // ".5" and "N", which build "51:30:15.5", about 51.5043.
            Matcher m = latPattern1.matcher(coordLine);
            m.find();
            String lat = convertStringToPlusOrMinus(m.group(6)) + m.group(2)
                    + ":" + m.group(3) + ":" + m.group(4) + m.group(5);
            res = Location.convert(lat);
        } else if (latPattern2.matcher(coordLine).find()) {
            Matcher m = latPattern2.matcher(coordLine);
            m.find();
            String lat = convertStringToPlusOrMinus(m.group(1)) + m.group(2)
                    + ":" + m.group(3) + ":" + m.group(4) + m.group(5);
            res = Location.convert(lat);
        } else if (latPattern3.matcher(coordLine).find()) {
            Matcher m = latPattern3.matcher(coordLine);
            m.find();
            // Example: "51:30.25S" builds "-51:30.25", about -51.5042.
            String lat = convertStringToPlusOrMinus(m.group(5)) + m.group(2)
                    + ":" + m.group(3) + m.group(4);
            res = Location.convert(lat);
        } else if (latPattern4.matcher(coordLine).find()) {
            Matcher m = latPattern4.matcher(coordLine);
            m.find();
            String lat = convertStringToPlusOrMinus(m.group(1)) + m.group(2)
                    + ":" + m.group(3) + m.group(4);
            res = Location.convert(lat);
        } else {
            // Plain decimals such as "51.5" land here; any other text throws NumberFormatException
            // from Double.valueOf.
            res = Double.valueOf(coordLine);
        }
        // A plain "95.0", or a pattern value above 90, is rejected here with a message-less
        // NumberFormatException.
        if (res >= -90 && res <= 90) {
            return res;
        } else {
            throw new NumberFormatException();
        }

    }

    public static double convertLonToDouble(String coordLine)
            throws NumberFormatException, IllegalArgumentException {
        double res = 0.0D;
        if (lonPattern1.matcher(coordLine).find()) {
            Matcher m = lonPattern1.matcher(coordLine);
            m.find();
            String lon = convertStringToPlusOrMinus(m.group(6)) + m.group(2)
                    + ":" + m.group(3) + ":" + m.group(4) + m.group(5);
            res = Location.convert(lon);
        } else if (lonPattern2.matcher(coordLine).find()) {
            Matcher m = lonPattern2.matcher(coordLine);
            m.find();
            String lon = convertStringToPlusOrMinus(m.group(1)) + m.group(2)
                    + ":" + m.group(3) + ":" + m.group(4) + m.group(5);
            res = Location.convert(lon);
        } else if (lonPattern3.matcher(coordLine).find()) {
            Matcher m = lonPattern3.matcher(coordLine);
            m.find();
            String lon = convertStringToPlusOrMinus(m.group(5)) + m.group(2)
                    + ":" + m.group(3) + m.group(4);
            res = Location.convert(lon);
        } else if (lonPattern4.matcher(coordLine).find()) {
            Matcher m = lonPattern4.matcher(coordLine);
            m.find();
            String lon = convertStringToPlusOrMinus(m.group(1)) + m.group(2)
                    + ":" + m.group(3) + m.group(4);
            res = Location.convert(lon);
        } else {
            res = Double.valueOf(coordLine);
        }
        // check to see if it's in the correct range
        if (res >= -180 && res <= 180) {
            return res;
        } else {
            throw new NumberFormatException();
        }
    }

    /**
     * Maps S or W in either case, or "-", to "-", and everything else, including "N", "E", "+" and
     * "", to "". The patterns never pass null, because every group always takes part in a match.
     */
    public static String convertStringToPlusOrMinus(String value) {
        String toreturn = "";
        if (value.equalsIgnoreCase("S") || value.equalsIgnoreCase("W")
                || value.equals("-")) {
            toreturn = "-";
        }
        return toreturn;
    }

    public static String convertLatOrLonToPrettyString(final char north,
            final char south,
            String DMSValue) throws NumberFormatException,
            IllegalArgumentException {

        double d = Double.valueOf(DMSValue);

        // put into -180 180 range

        if (d > 180 && d <= 360) {
            // Values above 180 up to 360 are folded down, so 350 becomes -10 and is shown with the
            // south character.
            d = d - 360;
        }

        // FORMAT_MINUTES yields "degrees:minutes", and the split limit of 2 keeps the minutes with
        // any decimals in values[1]. Example: -10.5 gives "-10:30", shown as "10° 30' " followed
        // by the south character.
        String[] values = Location.convert(d, Location.FORMAT_MINUTES).split(
                ":", 2);

        if (values[0].startsWith("-")) {
            return values[0].substring(1) + DEGREES_SYMBOL + " "
                    + values[1] + "' " + south;

        } else {
            return values[0] + DEGREES_SYMBOL + " "
                    + values[1] + "' " + north;
        }
    }

}
