package com.zensaro.client.android.model;

import android.location.Location;

import com.zensaro.client.android.R;
import com.zensaro.client.android.exception.LocationUnavailableException;
import com.zensaro.model.Mark;
import com.zensaro.model.Waypoint;

/**
 * Mark with a cached bearing and distance from the point before it. A value of -1 in either field
 * means not calculated.
 */
public class AndroidMark extends Mark{

	private double bearing = -1;
	private double distance = -1;

	static public AndroidMark create(long dbId, AndroidWaypoint wayPoint, String rounding, String type) {
		AndroidMark mark = new AndroidMark();
		mark.setId(dbId);
		mark.setWaypoint(wayPoint);
		mark.setRounding(rounding);
		try {
			// An empty or null type string falls through to the catches below and becomes 'U'.
			mark.setType(type.charAt(0)); // save only the first char
		} catch (IndexOutOfBoundsException e) {
			mark.setType('U');
		} catch (NullPointerException e) {
			mark.setType('U');
		}
		return mark;
	}

	/**
	 * @return the number of degrees that this mark is from the one that preceded it
	 */
	public double getBearing() {
		return bearing;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Calculates the bearing and distance from the previous mark
	 * @param fromWaypoint
	 */
	public void calculateDistaneAndBearingFromPoint(Waypoint fromWaypoint) {
		float[] result = new float[2];
		Location.distanceBetween(fromWaypoint.getLatitude(), fromWaypoint.getLongitude(), getWaypoint().getLatitude(), getWaypoint().getLongitude(), result);
		// distanceBetween gives the initial bearing in degrees from -180 to 180. Negative values
		// are shifted so bearings run 0..360, e.g. -90 becomes 270.
		if (result[1] < 0 && result[1]>=-180) { // we want all values on a 360 bearling..
			bearing = 360 + result[1];
		} else {
			bearing = result[1];	
		}
		distance = result[0];
	}

	/**
	 * Calculate the distance and bearing from the provided Location object
	 * 
	 * @param location
	 * @return An array containing the distance and bearing
	 * @throws LocationUnavailableException if the location is null
	 */
	public float[] getDistanceAndBearingFromLocation(Location location) throws LocationUnavailableException {
		if (location == null) {
			throw new LocationUnavailableException();
		}
		float[] result = new float[2];
		// Index 0 is the distance in metres and index 1 the raw initial bearing. Unlike the cached
		// bearing, this one is not shifted into 0..360.
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), getWaypoint().getLatitude(), getWaypoint().getLongitude(), result);
		return result;
	}
	
	public float [] getCalculatedDistanceAndBearing() {
		// -1 is safe as the "unset" flag because a cached bearing is never negative and a distance
		// never is. The result is {distance, bearing}, or null if either is unset.
		if (bearing != -1 && distance != -1) {
			float result[] = {(float) distance, (float) bearing};
			return result;
		}
		return null;
	}

	/**
	 * Resets the bearing and distance to the null state
	 */
	public void resetDistanceAndBearing() {
		distance = -1;
		bearing = -1;
	}

	/**
	 * getRounding() must not be null. The start/finish type only changes the text for the "pl" and
	 * "sl" codes.
	 */
	public int getRoundResId() {
		int resId;
		if (getRounding().equals("p")) {
			resId = R.string.text_rounding_port;
		} else if (getRounding().equals("s")) {
			resId = R.string.text_rounding_starboard;
		} else if (getRounding().equals("pl")) {					
			switch (getType()) {
			case 'F':
				resId = R.string.finish_port;
				break;
			case 'S':
				resId = R.string.start_port;
				break;
			default:
				resId = R.string.text_rounding_port_leave;				
				break;
			}
		} else if (getRounding().equals("sl")) {					
			switch (getType()) {
			case 'F':
				resId = R.string.finish_starboard;
				break;
			case 'S':
				resId = R.string.start_starboard;
				break;
			default:
				resId = R.string.text_rounding_starboard_leave;				
				break;
			}
		} else {
			resId = R.string.text_rounding_unknown;		
		}
		return resId;
	}

}
