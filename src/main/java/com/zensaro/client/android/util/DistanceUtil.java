package com.zensaro.client.android.util;

import android.location.Location;

import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.model.InvalidWaypointException;

import java.text.DecimalFormat;

public final class DistanceUtil {

    /**
     * Factors from KILOMETER to METER multiply a distance in metres: 1852 m * NAUT_MILE is about
     * 1.0 nautical mile, and 1000 m * MILE is about 0.62 miles.
     */
    public static final double KILOMETER = 0.001;

    public static final double NAUT_MILE = 0.000539956803;

    public static final double MILE = 0.0006213711922373339;

    public static final double FOOT = 3.2808399;

    public static final double YARD = 1.0936133;

    public static final double METER = 1.0;

    /**
     * The *_IN_METER factors convert back to metres. Each is the reciprocal of the matching factor
     * above, for example FOOT * FOOT_IN_METER is about 1.0.
     */
    public static final double KILOMETER_IN_METER = 1000D;

    public static final double FOOT_IN_METER = 0.3047999986076736;

    public static final double YARD_IN_METER = 0.9143999986101121;

    public static final double NAUT_MILE_IN_METER = 1852.000001563088;

    public static final double MILE_IN_METER = 1609.344;

    public static final char DEGREES_SYMBOL = (char) 0x00B0;

    /**
     * One nautical mile spans one minute of latitude, which is 1/60 of a degree.
     */
    public static final double ONE_NM_IN_DEGREES_LAT = 1D / 60D;

    /**
     * Speed factors multiply metres per second: 10 m/s is about 22.4 mph, 19.4 knots or 36 km/h.
     */
    public static final double METRES_PER_SECOND_IN_MPH = 2.236936292054402;

    public static final double METRES_PER_SECOND_IN_KNOTS = 1.9438444907999999;

    public static final double METRES_PER_SECOND_IN_KMH = 3.6D;

    public static final DecimalFormat zeroDForm = new DecimalFormat("#");

    public static final DecimalFormat oneDForm = new DecimalFormat("#.#");

    public static final DecimalFormat twoDForm = new DecimalFormat("#.##");

    /**
     * Takes a raw location and formats it based on the users selected format,
     * degrees, decimal seconds or decimal minutes
     * 
     * @param north The character that is used to mean north
     * @param south The character that is used to mean south
     * @param coord The location expressed in decimal degrees
     * @param formatSetting 0 for degrees, 1 for minutes, 2 for seconds
     * @return Returns a pretty string
     * @throws NumberFormatException
     * @throws IllegalArgumentException
     */
    public static CharSequence convertLocToPrettyString(final char north,
            final char south, final double coord, int formatSetting)
            throws NumberFormatException, IllegalArgumentException {
        String loc = String.valueOf(coord);
        String[] values;

        // Any formatSetting other than 0, 1 or 2 returns String.valueOf(coord) unchanged.
        switch (formatSetting) {
            case 0:

                // Location.convert throws IllegalArgumentException for a coordinate outside
                // -180..180. A leading minus is swapped for the south character.
                loc = Location.convert(coord, Location.FORMAT_DEGREES);
                if (loc.startsWith("-")) {
                    loc = loc.substring(1) + " " + DEGREES_SYMBOL + " "
                            + south;
                } else {
                    loc = loc + " " + DEGREES_SYMBOL + " " + north;
                }

                break;
            case 1:

                // Limit 2 keeps the decimal minutes whole in values[1]. For example, -33.5 gives
                // "-33:30" and prints as 33° 30' S.
                values = Location.convert(coord, Location.FORMAT_MINUTES)
                        .split(":", 2);
                if (values[0].startsWith("-")) {
                    loc = values[0].substring(1) + DEGREES_SYMBOL + " "
                            + values[1] + "' " + south;
                } else {
                    loc = values[0] + DEGREES_SYMBOL + " "
                            + values[1] + "' " + north;
                }

                break;
            case 2:

                // The seconds format yields degrees:minutes:seconds, so it splits into three
                // parts.
                values = Location.convert(coord, Location.FORMAT_SECONDS)
                        .split(":", 3);
                if (values[0].startsWith("-")) {
                    loc = values[0].substring(1)
                            + DEGREES_SYMBOL + " " + values[1]
                            + "' " + values[2] + "\" " + south;
                } else {
                    loc = values[0] + DEGREES_SYMBOL
                            + " " + values[1] + "' "
                            + values[2] + "\" " + north;
                }

                break;
        }
        return loc;

    }

    /**
     * Returns a formatted string representation of the coordinate and direction
     * It formats in Degrees,Minutes,Direction
     * 
     * @param north The character used for a positive value
     * @param south The character used for a negative value
     * @param DMSValue The coordinate in decimal degrees
     * @return Returns a nicely formatted string
     * @throws IllegalArgumentException
     * @throws NumberFormatException
     */
    public static String convertLatOrLonToPrettyString(final char north,
            final char south,
            String DMSValue) throws NumberFormatException,
            IllegalArgumentException {

        // Double.valueOf throws NumberFormatException for text that is not a number.
        double d = Double.valueOf(DMSValue);

        // put into -180 180 range

        if (d > 180 && d <= 360) {
            // Only values above 180 and up to 360 wrap, so 270 becomes -90 and prints with the
            // south character. Anything below -180 or above 360 makes Location.convert throw.
            d = d - 360;
        }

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
    
    /**
     * Midpoint along the great circle between A and B, in decimal degrees. The longitude is
     * posAlon plus an atan2 offset, with no wrapping applied.
     */
    public static AndroidWaypoint midPoint(String name, double posAlat, double posAlon,double posBlat, double posBlon) throws InvalidWaypointException{
        double  dLong = Math.toRadians(posBlon - posAlon);
        double lat2R = Math.toRadians(posBlat);
        // bx and by give B's position relative to A's meridian on the unit sphere. Both the
        // latitude and the longitude terms use them.
        double bx = Math.cos(lat2R) * Math.cos(dLong);
        double by = Math.cos(lat2R) * Math.sin(dLong);
        
        double midLat = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(posAlat))+Math.sin(Math.toRadians(posBlat)),
                        Math.sqrt(
                                        (Math.cos(Math.toRadians(posAlat))+bx)
                                        *
                                        (Math.cos(Math.toRadians(posAlat))+bx)
                                        + by*by)));
        
        double midLon =posAlon + Math.toDegrees( Math.atan2(by, Math.cos(Math.toRadians(posAlat))+bx) );
        
        
        return  new AndroidWaypoint(name, "", midLat ,midLon );
    }
}
