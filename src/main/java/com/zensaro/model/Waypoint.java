/*
 * Named geographic point whose latitude and longitude are range-checked on set, plus symbol, set
 * and code strings that Gson exposes. Equality needs the same name ignoring case and the same
 * coordinates, while ordering uses the name alone. The coordinate setters throw
 * InvalidWaypointException.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.Since;

import java.util.Objects;

public class Waypoint implements Comparable<Waypoint>{

	@Expose
	@Since(1.0)
	protected Double latitude;
	@Expose
	@Since(1.0)
	protected Double longitude;
	/**
	 * Not exposed to Gson and not carried over by copy; the same holds for the id and the test
	 * flag.
	 */
	protected Double altitude = 0.0;
	@Expose
	@Since(1.0)
	protected String symbol = "";
	@Expose
	@Since(1.0)
	protected String set = "";
	private Long _id;
	@Expose
	@Since(1.0)
	protected String code = "";
	protected boolean isTest = false;
	@Expose
	@Since(1.0)
	protected String name;

	public Waypoint(){}
	
	/**
	 * The name is assigned directly, but lat and lon go through the range-checking setters. A
	 * rejected value throws, so no Waypoint is returned.
	 */
	public Waypoint(String name, String set, double lat, double lon) throws InvalidWaypointException{
		this.name = name;
		setSet(set);
		setLatitude(lat);
		setLongitude(lon);
	}

	@Override
	public String toString(){
		return name;
	}
	
	/**
	 * From the coordinates alone, which equals compares exactly.
	 */
	@Override
	public int hashCode(){
		return Objects.hash(latitude, longitude);
	}
	
	@Override
	public boolean equals(Object obj){
		Waypoint wp =(Waypoint) obj;
		return (name.equalsIgnoreCase(wp.name) && latitude.equals(wp.latitude) && longitude.equals(wp.longitude));		
	}

	@Override
	public int compareTo(Waypoint another) {
		// A null argument ranks below this. Otherwise, with this named "a" and another named "b",
		// "b".compareTo("a") is positive, so "a" ranks after "b" and sorts come out in reverse
		// alphabetical order.
		if(another==null) return 1;
		return (another.name.compareTo(this.name));
	}

	public Waypoint copy() {
		Waypoint copy = new Waypoint();
		copy.name=this.name;
		copy.latitude=this.latitude;
		copy.longitude=this.longitude;
		copy.symbol=this.symbol;
		copy.code=this.code;
		copy.set=this.set;
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) throws InvalidWaypointException {
		// The range is inclusive, -90 to 90. A NaN latitude fails both tests and throws.
		if(latitude <=90 & latitude >= -90)
			this.latitude = latitude;
		else throw new InvalidWaypointException("Latitude out of Range");
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) throws InvalidWaypointException {
		// values above 180 are wrapped into the western hemisphere
		if(longitude>180) longitude -= 360;
		// For 190 the wrap gives -170, which passes; 550 only becomes 190 and is rejected.
		if(longitude <=180  & longitude >= -180)
			this.longitude = longitude;
		else throw new InvalidWaypointException("Longitude out of Range");
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getSet() {
		return set;
	}

	public void setSet(String set) {
		this.set = set;
	}

	public boolean isTest() {
		return isTest;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
