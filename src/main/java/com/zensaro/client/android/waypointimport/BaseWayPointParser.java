/*
 * Subclasses keep their source themselves, since parse takes no arguments and returns the whole
 * list.
 */
package com.zensaro.client.android.waypointimport;

import com.zensaro.model.Waypoint;

import java.util.List;

/**
 * A parser that reads the waypoints out of its source.
 */
public abstract class BaseWayPointParser {

    public abstract List<Waypoint> parse();
}
