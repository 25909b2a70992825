/*
 * Checks GpsWaypointFormatter's parsing of degrees, minutes and seconds in their several
 * spellings, and its refusal of out-of-range or malformed text. It also checks the formatter's
 * degree-and-minute output, and createWaypoint's range checks, longitude wrap, trimming and
 * refusal of duplicates in the app database.
 */
package com.zensaro.client.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.model.InvalidWaypointException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coordinate text read and written by GpsWaypointFormatter, and createWaypoint's range checks. */
@RunWith(RobolectricTestRunner.class)
public class WaypointCoordinatesTest {

    @Test
    public void readsEachCoordinateForm() {
        // 33 + 30/60 + 15.5/3600 = 33.504305…, negated for S. The hemisphere letter may lead or
        // follow in either case, and colons may stand in for spaces.
        assertEquals(-33.504305, GpsWaypointFormatter.convertLatToDouble("33 30 15.5 S"), 1e-6);
        assertEquals(33.504305, GpsWaypointFormatter.convertLatToDouble("N 33:30:15.5"), 1e-6);
        // Degrees and decimal minutes: 50 + 47.5/60 = 50.791666….
        assertEquals(50.791666, GpsWaypointFormatter.convertLatToDouble("50 47.5n"), 1e-6);
        assertEquals(-50.791666, GpsWaypointFormatter.convertLatToDouble("-50:47.5"), 1e-6);
        assertEquals(-50.25, GpsWaypointFormatter.convertLatToDouble("-50.25"), 0);
        assertEquals(-123.5, GpsWaypointFormatter.convertLonToDouble("123 30 W"), 1e-9);
        assertEquals(1.2875, GpsWaypointFormatter.convertLonToDouble("E 1 17.25"), 1e-9);
        assertEquals(-4.0, GpsWaypointFormatter.convertLonToDouble("4 0 0 w"), 0);
    }

    @Test
    public void refusesOutOfRangeAndBadText() {
        // "90 30 N" is 90.5°, over the limit, and "50 60 N" has sixty minutes; words and empty
        // text are refused too.
        for (String lat : new String[] {"95", "90 30 N", "50 60 N", "fifty", ""}) {
            try {
                GpsWaypointFormatter.convertLatToDouble(lat);
                fail(lat);
            } catch (IllegalArgumentException expected) {
            }
        }
        for (String lon : new String[] {"181", "-180.5", "12 30 X"}) {
            try {
                GpsWaypointFormatter.convertLonToDouble(lon);
                fail(lon);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void formatsDegreesAndMinutesWithHemisphere() {
        // 0.50416666… of a degree is 30.25 minutes.
        assertEquals("33° 30.25' S", GpsWaypointFormatter.convertLatOrLonToPrettyString('N', 'S', "-33.50416666666667"));
        // 350 is taken as 350 − 360 = −10, so it shows as 10° W.
        assertEquals("10° 0' W", GpsWaypointFormatter.convertLatOrLonToPrettyString('E', 'W', "350"));
        assertEquals("1° 17.25' E", GpsWaypointFormatter.convertLatOrLonToPrettyString('E', 'W', "1.2875"));
    }

    @Test
    public void createWaypointChecksRangesAndDuplicates() throws Exception {
        DbUtility db = ((RaceManagerApplication) RuntimeEnvironment.getApplication()).getDB();
        refused(db, 95.0, 0.0);
        refused(db, -90.5, 0.0);
        // Longitudes up to 360 are wrapped, as 200 is below, but 360.5 is refused, as is anything
        // under −180.
        refused(db, 0.0, 360.5);
        refused(db, 0.0, -180.5);
        // 200 becomes −160, and the name and set come back trimmed.
        long id = db.createWaypoint(" East ", "", -0.5, 200.0, " Set ", false);
        Cursor c = db.fetchWaypointAsCursor(id);
        assertEquals("East|-160.0|0° 30' S|160° 0' W|Set", c.getString(1) + "|" + c.getDouble(4) + "|"
                + c.getString(5) + "|" + c.getString(6) + "|" + c.getString(7));
        c.close();
        try {
            // The first call is stored. The second differs from it only in letter case, and from
            // the first waypoint only in its set, yet it is refused, so two rows remain.
            db.createWaypoint("east", "", -0.5, -160.0, "Other", true);
            db.createWaypoint("East", "", -0.5, -160.0, "Other", true);
            fail("duplicate");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(2, db.getTotalWayPointCount());
    }

    private static void refused(DbUtility db, double lat, double lon) throws Exception {
        try {
            db.createWaypoint("Bad", "", lat, lon, "", false);
            fail(lat + "," + lon);
        } catch (InvalidWaypointException expected) {
        }
        // The count stays 0, so a refused waypoint leaves no row behind.
        assertEquals(0, db.getTotalWayPointCount());
    }
}
