/*
 * Reads GPX waypoints from a stream using Android's SAX element listeners and returns them as a
 * list. parse registers listeners on wpt and on its name, sym and id children, then runs one UTF-8
 * parse over the stream. All the listeners share the currentWayPoint field: the wpt start listener
 * replaces it, the child listeners fill it in, and the wpt end listener adds a copy to the result
 * if it is complete. Elements match only in the GPX 1.0 namespace, so other files yield an empty
 * list.
 */
package com.zensaro.client.android.waypointimport;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.Waypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * GPX 1.0 parser based on Android SAX parser.
 */
public class AndroidSaxGpxParser extends BaseWayPointParser {

    static final String gpxNameSpace = "http://www.topografix.com/GPX/1/0";
    static final String gpxNameSpace11 = "http://www.topografix.com/GPX/1/1";

    InputStream stream;
    // The wpt being read. Each wpt starts a new one, so nothing is carried over from the one before.
    Waypoint currentWayPoint;

    public AndroidSaxGpxParser(InputStream gpxData) {
        this.stream = gpxData;
    }

    @Override
    public List<Waypoint> parse() {
        RootElement root = new RootElement(gpxNameSpace, "gpx");
        final List<Waypoint> WayPoints = new ArrayList<Waypoint>();
        Element item = root.getChild(gpxNameSpace, "wpt");

        // set the lat and lon when an element is begin
        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A fresh waypoint per wpt, so a failed coordinate below leaves only this waypoint
                // incomplete.
                currentWayPoint = new Waypoint();
                try {
                    // Coordinates come from the lat and lon attributes with surrounding whitespace
                    // trimmed, e.g. lat=" 50.78 " gives 50.78.
                    currentWayPoint.setLatitude(Double.valueOf(attributes.getValue("lat").trim()));
                    currentWayPoint.setLongitude(Double.valueOf(attributes.getValue("lon").trim()));
                } catch (NumberFormatException e) {
                    // A non-numeric coordinate is only logged; the child listeners still fill the
                    // waypoint and the end check decides whether it is kept.
                    Log.d("AndroidSaxGpxParser", "NumberFormatException in AndroidSaxGpxParser");
                } catch (InvalidWaypointException e) {
                    Log.d("AndroidSaxGpxParser", "InvalidWaypointException in AndroidSaxGpxParser");
                }
            }
        });
        // add to list when a new item has been created
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {

                // For example, <wpt lat="50.7" lon="-1.3"><name> Mark </name></wpt> is kept with
                // name "Mark", while the same wpt with no name or an empty name is dropped.
                if (currentWayPoint.getName() != null && !currentWayPoint.getName().equals("") && currentWayPoint.getLatitude() != null && currentWayPoint.getLongitude() != null) {
                    WayPoints.add(currentWayPoint.copy());
                }
            }
        });
        // add the name to the current item when it has been "completed"
        item.getChild(gpxNameSpace, "name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String str) {
                currentWayPoint.setName(str.trim());
            }
        });

        // sym and id are optional and play no part in whether the waypoint is kept.
        item.getChild(gpxNameSpace, "sym").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String str) {
                currentWayPoint.setSymbol(str.trim());
            }
        });

        item.getChild(gpxNameSpace, "id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String str) {
                currentWayPoint.setCode(str.trim());
            }
        });


        try {
            Xml.parse(this.stream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (SAXException e) {
            // A malformed document is only logged, so the caller gets the waypoints completed
            // before the error.
            Log.e("GPXParser", "Could not parse file" + gpxNameSpace);
        } catch (Exception e) {
            // Any other failure, such as a read error, is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return WayPoints;
    }

}
