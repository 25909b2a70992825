package com.zensaro.client.android.model;

import android.location.Location;

import com.zensaro.client.android.util.DistanceUtil;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.Waypoint;

/**
 * Keeps degree-minute-second text forms in step with the numeric coordinates.
 */
public class AndroidWaypoint extends Waypoint {
	private String latitudeHms;
	private String longitudeHms;
	
	private boolean shared; //whether this waypoint is shared
	
	
	public AndroidWaypoint(String name, String set, double lat, double lng)
			throws InvalidWaypointException {
		super(name, set, lat, lng);
		// Set again through the overrides below so both text forms are filled.
		setLatitude(lat);
        setLongitude(lng);
	}

	public AndroidWaypoint() {
	}

	
	public void setLatitude(Double latitude) throws InvalidWaypointException  {
		super.setLatitude(latitude);
		latitudeHms = DistanceUtil.convertLocToPrettyString('N', 'S', latitude, 1).toString();
		
	}
	public void setLongitude(Double longitude) throws InvalidWaypointException {
		super.setLongitude(longitude);
		longitudeHms = DistanceUtil.convertLocToPrettyString('E', 'W', longitude, 1).toString();
		
	}
	
	public String getLatitudeHms() {
		return latitudeHms;
	}

	public String getLongitudeHms() {
		return longitudeHms;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitudeHms(String latitude) throws InvalidWaypointException {
		// Location.convert parses degree strings and throws IllegalArgumentException on bad input,
		// and the range check throws InvalidWaypointException, both before the text changes. The
		// base setter leaves the text alone, so it is kept exactly as given.
		super.setLatitude(Location.convert(latitude));
		this.latitudeHms = latitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitudeHms(String longitude) throws InvalidWaypointException {
		super.setLongitude(Location.convert(longitude));
		this.longitudeHms = longitude;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
	
}
