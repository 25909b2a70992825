/*
 * Supplies the waypoint list filter with a database cursor, searching either by name alone or by
 * name within a range of a position. setDB must be called before the list filters, because
 * runQuery reads mdb.
 */
package com.zensaro.client.android.adaptor;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.model.InvalidWaypointException;

/**
 * Filters the waypoint list by name and, optionally, by range from a
 * position.
 * 
 * 
 */
public class WaypointFilterProvider implements FilterQueryProvider {

    @SuppressWarnings("unused")
    private static final String TAG = "WaypointFilterProvider";

    DbUtility mdb;

    public void setDB(DbUtility db) {
        mdb = db;
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor cursor;
        
        // if the search term also carries two coordinates and a range,
        // all separated by '::'
        if (constraint.toString().contains("::")) {

            // A constraint such as "buoy::50.5::-1.2::3" splits into the name, two coordinates and
            // a range, and the coordinates and the range are each parsed as a float.
            String[] strFilter = constraint.toString().split("::");
            try {
                cursor = mdb.fetchAllFilteredWaypoints(strFilter[0],
                        new AndroidWaypoint("Home", "", 
                                Float.parseFloat(strFilter[1]),
                                Float.parseFloat(strFilter[2])),
                        Float.parseFloat(strFilter[3]));// range
            } catch (InvalidWaypointException e) {
                // When the coordinates don't form a valid waypoint, the whole constraint,
                // separators included, is used as a plain name search.
                cursor = mdb.fetchAllFilteredWaypoints(constraint.toString());
            }
        } else {
            cursor = mdb.fetchAllFilteredWaypoints(constraint.toString());
        }

        return cursor;
    }
}
