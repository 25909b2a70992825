/*
 * Smooths successive location fixes into bearing, speed and distance values, keeping the last fix
 * and the last smoothed values as state between calls. Each calculateAverage call measures the leg
 * from the stored fix to the new one with calculateDistanceAndBearing. It then either seeds the
 * values or blends them, 96% new reading and 4% previous value, and stores the new fix as the next
 * reference. Elapsed time is the difference of fix timestamps, so fixes are expected in time
 * order.
 */
package com.zensaro.client.android.util;

import android.location.Location;

public class WeightedAverages {

    /**
     * The two weights sum to 1, so a steady reading keeps its value: with previous speed 4 and raw
     * speed 5, the blend is 5*0.96 + 4*0.04 = 4.96.
     */
    public static final double PRIMARY_WEIGHTING = .96;
    public static final double SECONDARY_WEIGHTING = .04;

    /**
     * Indices into the array that calculateAverage returns.
     */
    public static final int BEARING = 0;
    public static final int VELOCITY = 1;
    public static final int DISTANCE = 2;

    double velocity = 0;
    double previousVelocity = 0;
    double bearing = 0;
    double previousBearing = 0;
    double distance = 0;
    double previousDistance = 0;

    Location previousLocation;

    /**
     * @return bearing, velocity, distance
     */
    public double[] calculateAverage(Location l) {
        // The first fix only becomes the reference point, and the returned values stay at their
        // starting zeros.
        if (previousLocation == null) {

            /**
             * Haven't recorded a previous location
             */
            previousLocation = l;

        } else if (velocity == 0) {

            /**
             * set initial values
             */
            float[] out = calculateDistanceAndBearing(l);

            /**
             * calculate difference between timestamps
             */

            double diffTime = (l.getTime() - previousLocation.getTime()) / 1000.0;

            // Timestamps are in milliseconds, so diffTime is in seconds and velocity in metres per
            // second: 30 m between fixes 6000 ms apart gives 5. While velocity is 0, calls keep
            // taking this seeding branch.
            velocity = (out[0] / diffTime);
            bearing = out[1];
            distance = out[0];

            previousLocation = l;

        } else {

            float[] out = calculateDistanceAndBearing(l);

            double diffTime = (l.getTime() - previousLocation.getTime()) / 1000.0;

            // The old smoothed values are saved before being overwritten, because each blend below
            // reads them.
            previousVelocity = velocity;
            previousBearing = bearing;
            previousDistance = distance;

            velocity = ((out[0] / diffTime) * PRIMARY_WEIGHTING) + (previousVelocity * SECONDARY_WEIGHTING);
            bearing = (out[1] * PRIMARY_WEIGHTING) + (previousBearing * SECONDARY_WEIGHTING);
            distance = ((out[0]) * PRIMARY_WEIGHTING) + (previousDistance * SECONDARY_WEIGHTING);

            previousLocation = l;
        }

        double[] toReturn = new double[3];
        toReturn[BEARING] = bearing;
        toReturn[VELOCITY] = velocity;
        // Only distance is scaled, by DistanceUtil.NAUT_MILE; bearing and velocity are returned as
        // computed.
        toReturn[DISTANCE] = distance * DistanceUtil.NAUT_MILE;
        return toReturn;
    }

    /**
     * Android's distanceBetween writes the distance in metres to out[0] and the initial bearing in
     * degrees to out[1]; previousLocation must already be set.
     */
    private float[] calculateDistanceAndBearing(Location l) {
        float[] out = new float[2];
        Location.distanceBetween(previousLocation.getLatitude(), previousLocation.getLongitude(), l.getLatitude(),
                l.getLongitude(), out);
        return out;
    }

}
