package com.zensaro.client.android.waypointimport;

import android.content.Context;
import android.util.Log;

import com.zensaro.model.Distance;
import com.zensaro.model.Waypoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GpxWayPointListAdaptorImpl implements WayPointListAdaptor {

    private static String TAG = GpxWayPointListAdaptorImpl.class.toString();

    /**
     * Asset path read by both list methods until setGpxFile replaces it.
     */
    private String gpxFile = "gpx/Solent_Marks_2010.gpx";

    /**
     * Example:
     *  gpxAdapter = new GpxWayPointListAdaptorImpl();
     *  gpxAdapter.setGpxFile("gpx/Solent_Marks_2010.gpx");
     * 
     * @param filename asset path of the GPX file
     */
    public void setGpxFile(String filename) {
        this.gpxFile = filename;
    }

    // TODO should implement use of distance in future
    @Override
    public List<Waypoint> getFilteredList(Context context, Waypoint centre, Distance distance) throws IOException {
        // centre and distance are not applied, so this returns the same list as getFullList. Each
        // call opens, parses and closes the asset again.
        Log.d(TAG, "Using file " + gpxFile);
        try (InputStream in = context.getAssets().open(gpxFile)) {
            return new AndroidSaxGpxParser(in).parse();
        }
    }

    @Override
    public List<Waypoint> getFullList(Context context) throws IOException {
        Log.d(TAG, "Using file " + gpxFile);
        try (InputStream in = context.getAssets().open(gpxFile)) {
            return new AndroidSaxGpxParser(in).parse();
        }
    }

}
