package com.zensaro.client.android.application;

import android.location.Location;

/**
 * Watches whether a position has passed the line between two points.
 */
public class LineCrossingWatcherImpl implements LineCrossingWatcher {
	
	/** The Constant TAG. */
	private static final String TAG = "LineCrossingWatcherImpl";
	double lat1;
	double lat2;
	double lon1;
	double lon2;
	double lineDistance;
	double previousDistance;
	
	/**
	 * Creates a watcher for the line between the two given points.
	 *
	 * @param lat1 the lat1
	 * @param lon1 the lon1
	 * @param lat2 the lat2
	 * @param lon2 the lon2
	 * @return the line crossing watcher
	 */
	public static LineCrossingWatcher create(double lat1, double lon1, double lat2, double lon2) {
		LineCrossingWatcherImpl lcw = new LineCrossingWatcherImpl();
		lcw.lat1 = lat1;
		lcw.lon1 = lon1;
		lcw.lat2 = lat2;
		lcw.lon2 = lon2;
		lcw.lineDistance = getDistance(lat1, lon1, lat2, lon2);
		return lcw;
	}
	
	/**
	 * Gets the distance.
	 *
	 * @param lat1 the lat1
	 * @param lon1 the lon1
	 * @param lat2 the lat2
	 * @param lon2 the lon2
	 * @return the distance
	 */
	private static float getDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[0];
	}
	
	/**
	 * Gets the bearing.
	 *
	 * @param lat1 the lat1
	 * @param lon1 the lon1
	 * @param lat2 the lat2
	 * @param lon2 the lon2
	 * @return the bearing
	 */
	private static float getBearing(double lat1, double lon1, double lat2, double lon2) {
		// The array must have length 2 for distanceBetween to write the initial bearing, in
		// degrees, into index 1; with length 1 only the distance in meters is written.
		float[] result = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[1];
	}
	
	/**
	 * Returns the difference between two angles. The angles are in radians between 0 and 2*pi
	 * and the result is a value of degrees.
	 *
	 * @param theta1 the theta1
	 * @param theta2 the theta2
	 * @return the difference angle
	 */
	public static double getDifferenceAngle (double theta1, double theta2) {
	    // For inputs in [0, 2π) the result is the unsigned smaller angle, 0 to 180 degrees.
	    // Example: theta1 = 6.0, theta2 = 0.5 gives -5.5, plus 2π = 0.783 rad, about 44.9 degrees;
	    // swapping the inputs gives the same value.
	    double dif = (theta2 - theta1) % (2*Math.PI);
	    if (theta1 > theta2 ) dif = dif + (2*Math.PI);
	    if (dif >= (Math.PI)) {
	        dif = -(dif -(2*Math.PI));
	    }
	    return dif * (180.0/Math.PI);
	}

	@Override
	public boolean hasPassedYet(double latitude, double longitude) {
		// Compares the bearings from the position to each end of the line, normalised into [0,
		// 360). Example: end 2 due east (90) and end 1 due north (0) give 90, so false. The same
		// ends seen from the opposite side give 270, so true.
		double d1 = getBearing(latitude, longitude, lat2, lon2);
		double d2 = getBearing(latitude, longitude, lat1, lon1);
		double theta = d1 - d2;
		if (theta < 0.0) theta += 360.0;
		return (theta >= 180.0);		
	}
}
