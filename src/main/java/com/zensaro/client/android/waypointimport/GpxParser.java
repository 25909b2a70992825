/*
 * Pulls waypoints from GPX-style XML with an XmlPullParser, creating one AndroidWaypoint for each
 * description found inside a wpt. The lat and lon fields carry the current wpt's coordinates from
 * its start tag to the desc or description read later. They are reset to an out-of-range value at
 * each wpt end, so addWaypointToList's range check skips descriptions outside a wpt. Each call to
 * parse replaces the waypoints list.
 */
package com.zensaro.client.android.waypointimport;

import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.model.InvalidWaypointException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxParser {

    ArrayList<AndroidWaypoint> waypoints;

    private final static String TAG = GpxParser.class.getName();

    /**
     * -1000 lies outside both coordinate ranges, so it marks that no wpt is open.
     */
    double lat = -1000;
    double lon = -1000;

    public List<AndroidWaypoint> parse(InputStream text) throws XmlPullParserException, IOException, InvalidWaypointException {
        int wptCounter = 0;
        waypoints = new ArrayList<AndroidWaypoint>();
        XmlPullParserFactory parserCreator;

        parserCreator = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserCreator.newPullParser();
        parser.setInput(text, null);
        int parserEvent = parser.getEventType();
        while (parserEvent != XmlPullParser.END_DOCUMENT) {
            switch (parserEvent) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                String tag = parser.getName();
                if (tag.compareTo("wpt") == 0) {
                    lat = -1000;
                    lon = -1000;
                    wptCounter++;
                    // A missing or non-numeric lat or lon throws out of parse and ends the whole
                    // run.
                    lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                    lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    // A description attribute is added at once, with desc taking precedence over
                    // description; a wpt that also has a desc child yields a second waypoint.
                    if (parser.getAttributeValue(null, "desc") != null) {
                        addWaypointToList(tag, parser.getAttributeValue(null, "desc"));
                    } else if (parser.getAttributeValue(null, "description") != null) {
                        addWaypointToList(tag, parser.getAttributeValue(null, "description"));
                    }
                } else if (tag.compareTo("desc") == 0) {
                    // nextText reads the element's text, e.g. <wpt lat="50.8"
                    // lon="-1.2"><desc>Mark A</desc></wpt> adds AndroidWaypoint("Mark A", "",
                    // 50.8, -1.2).
                    String t = parser.nextText();
                    if (t != null) {
                        addWaypointToList(tag, t);
                    }
                } else if (tag.compareTo("description") == 0) {
                    String t = parser.nextText();
                    if (t != null) {
                        addWaypointToList(tag, t);
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().compareTo("wpt") == 0) {
                    lat = -1000;
                    lon = -1000;
                }
                break;

            default:
                break;
            }
            parserEvent = parser.next();
        }
        return waypoints;
    }

    private void addWaypointToList(String tag, String wptDescription) throws InvalidWaypointException {
        // Both bounds are inclusive, so lat 90 is accepted, while the -1000 marker fails and
        // nothing is added.
        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            if (wptDescription != null) {
                waypoints.add(new AndroidWaypoint(wptDescription, "", lat, lon));
            }
        }
    }
}
