/*
 * Implementers return either every waypoint or those within distance of centre; both take a
 * Context and report read failures as IOException.
 */
package com.zensaro.client.android.waypointimport;

import android.content.Context;

import com.zensaro.model.Distance;
import com.zensaro.model.Waypoint;

import java.io.IOException;
import java.util.List;

/**
 * Supplies a list of waypoints from some source, whole or near a centre.
 */
public interface WayPointListAdaptor {

    public List<Waypoint> getFilteredList(Context context, Waypoint centre, Distance distance) throws IOException;

    public List<Waypoint> getFullList(Context context) throws IOException;
}
