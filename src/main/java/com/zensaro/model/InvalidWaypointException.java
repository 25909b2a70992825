/*
 * Checked exception that Waypoint's coordinate setters throw for an out-of-range latitude or
 * longitude.
 */
package com.zensaro.model;

public class InvalidWaypointException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidWaypointException(String msg) {
		super(msg); 
	}

}
