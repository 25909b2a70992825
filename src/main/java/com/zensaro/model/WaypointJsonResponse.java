/*
 * Gson reads both fields only when its version is at least 1.0; missing ones leave count at 0 and
 * waypoints null.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * The web API's answer to a waypoint search: how many waypoints it found and the waypoints.
 */
public class WaypointJsonResponse {

	@Expose
	@Since(1.0)
	private int count;
	@Expose
	@Since(1.0)
	private List<Waypoint> waypoints;

	public int getCount() {
		return count;
	}

	public List<Waypoint> getWaypoints() {
		return waypoints;
	}
}
