/*
 * Plain holder that pairs a numeric distance with a unit stored as an enum constant of any type.
 * Neither value is checked.
 */
package com.zensaro.model;

public class Distance {
private Enum<?> DistanceUnit;
private Double distance;



public Enum<?> getDistanceUnit() {
	return DistanceUnit;
}



public void setDistanceUnit(Enum<?> distanceUnit) {
	DistanceUnit = distanceUnit;
}



public Double getDistance() {
	return distance;
}



public void setDistance(Double distance) {
	this.distance = distance;
}



}
