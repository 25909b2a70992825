/*
 * One timestamped position sample from a race, with event type, leg number, coordinates, bearing
 * and speed, tagged with boat and race ids. Every field is exposed to Gson. setEventType accepts
 * any string, not only the constants below.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;

public class RaceLogEvent {

	/**
	 * Event type codes. NORMAL is the character zero, not an empty string.
	 */
	public final static String NORMAL="0";
	public final static String ROUNDING="R";
	public final static String START="S";
	public final static String FINISH="F";

	/**
	 * Boxed, and null until set_id is called; create leaves it unset.
	 */
	@Expose
	Long _id;
	@Expose
	long timestamp;
	@Expose
	String eventType;
	@Expose
	int legNumber;
	@Expose
	double latitude;
	@Expose
	double longitude;
	@Expose
	double bearing;
	@Expose
	double speed;
	@Expose
	String boatId;
	@Expose
	String raceId;


	public Long get_id() {
		return _id;
	}

	public void set_id(Long id) {
		this._id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public int getLegNumber() {
		return legNumber;
	}
	public void setLegNumber(int legNumber) {
		this.legNumber = legNumber;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getBearing() {
		return bearing;
	}
	public void setBearing(double bearing) {
		this.bearing = bearing;
	}
	public double getSpeed() {
		return speed;
	}
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getBoatId() {
		return boatId;
	}

	public void setBoatId(String boatId) {
		this.boatId = boatId;
	}

	public String getRaceId() {
		return raceId;
	}

	public void setRaceId(String raceId) {
		this.raceId = raceId;
	}

	/**
	 * Fills every field except _id straight from the arguments. Nothing is checked or converted,
	 * so an unknown type or an out-of-range coordinate is stored as given.
	 */
	public static RaceLogEvent create(long gpsTime, String type, int legnumber,
			double latitude, double longitude, double bearing, double speed,String boatId,String raceId) {
		RaceLogEvent r = new RaceLogEvent();
		r.setTimestamp(gpsTime);
		r.setEventType(type);
		r.setLegNumber(legnumber);
		r.setLatitude(latitude);
		r.setLongitude(longitude);
		r.setBearing(bearing);
		r.setSpeed(speed);
		r.setBoatId(boatId);
		r.setRaceId(raceId);
		return r;
	}


}
