/*
 * Runs GpxParser on inline GPX text and flattens each waypoint to "name latitude longitude". The
 * expected output shows that a waypoint's name is taken from a desc element, a description element
 * or a desc attribute, and never from name. A wpt with no such text is dropped, as is one with
 * latitude 95. A desc outside any wpt adds nothing. Coordinates print as doubles, so -1.30 comes
 * back as -1.3.
 */
package com.zensaro.client.android.waypointimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zensaro.client.android.model.AndroidWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaypointGpxParserTest {

    @Test
    public void takesTheTextFromDescOrDescription() throws Exception {
        assertEquals("[Cowes 50.77 -1.3, Hamble 50.85 -1.31, Ryde 50.73 -1.16]", parse("<gpx>"
                + "<wpt lat=\"50.77\" lon=\"-1.30\"><name>C1</name><desc>Cowes</desc></wpt>"
                + "<wpt lat=\"50.85\" lon=\"-1.31\"><description>Hamble</description></wpt>"
                + "<wpt lat=\"50.73\" lon=\"-1.16\" desc=\"Ryde\"></wpt>"
                + "<wpt lat=\"50.0\" lon=\"-1.0\"><name>no text</name></wpt>"
                + "<wpt lat=\"95.0\" lon=\"-1.0\"><desc>off the map</desc></wpt>"
                + "<desc>outside any wpt</desc></gpx>"));
    }

    @Test
    public void refusesTextThatIsNotXml() throws Exception {
        // fail() is reached only if parse returns. The expected exception is caught and ignored,
        // which makes it the passing path.
        try {
            parse("not a gpx file");
            fail();
        } catch (XmlPullParserException expected) {
        }
    }

    private static String parse(String gpx) throws Exception {
        List<String> found = new ArrayList<String>();
        // The text is encoded as UTF-8 bytes so the parser reads it from a stream, as it would a
        // file.
        for (AndroidWaypoint w : new GpxParser().parse(new ByteArrayInputStream(gpx.getBytes("UTF-8")))) {
            found.add(w.getName() + " " + w.getLatitude() + " " + w.getLongitude());
        }
        return found.toString();
    }
}
