/*
 * Wraps either a single waypoint or a pair joined by a named line type. The factories are the only
 * way to build one, and toString labels it by line type or by waypoint name, falling back to
 * "unknown".
 */
package com.zensaro.model;

import java.util.ArrayList;
import java.util.List;

public class MapItem {

	private List<Waypoint> points = new ArrayList<Waypoint>();
	private String lineType;

	private MapItem() {}

	public static MapItem create(Waypoint w) {
		MapItem m = new MapItem();
		m.points.add(w);
		return m; 
	}

	public static MapItem create(Waypoint sp, Waypoint ss, String lineType) {
		MapItem m = new MapItem();
		m.points.add(sp);
		m.points.add(ss);
		m.lineType = lineType;
		return m;
	}

	public List<Waypoint> getWayPoints() {
		return this.points;
	}

	@Override
	public String toString() {
		return (points.size() == 2 && lineType != null) ? lineType
		:  (points.size() == 1)? points.get(0).getName() : "unknown";
	}

}
