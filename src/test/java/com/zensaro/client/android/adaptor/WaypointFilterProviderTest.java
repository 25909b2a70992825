/*
 * Checks WaypointFilterProvider's text query against three stored waypoints, two close together
 * and one far away. A query holds a name part, optionally followed by a place and a radius in
 * nautical miles. names turns each result cursor into the waypoint names in the order they come
 * back.
 */
package com.zensaro.client.android.adaptor;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.util.DbUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filter forms: "name" and "name::latitude::longitude::nautical miles". */
@RunWith(RobolectricTestRunner.class)
public class WaypointFilterProviderTest {

    @Test
    public void filtersByNameAndByDistance() throws Exception {
        DbUtility db = ((RaceManagerApplication) RuntimeEnvironment.getApplication()).getDB();
        db.createWaypoint("Bramble", "", 50.79, -1.29, "Solent", false);
        db.createWaypoint("Bembridge", "", 50.69, -1.08, "Solent", false);
        db.createWaypoint("Fastnet", "", 51.39, -9.60, "Irish", false);
        WaypointFilterProvider filter = new WaypointFilterProvider();
        filter.setDB(db);

        // An empty query returns every waypoint, sorted by name; "BR" matches both Bramble and
        // Bembridge, so the name match ignores case and finds the text anywhere in the name.
        assertEquals(Arrays.asList("Bembridge", "Bramble", "Fastnet"), names(filter.runQuery("")));
        assertEquals(Arrays.asList("Bembridge", "Bramble"), names(filter.runQuery("BR")));
        // From 50.76, -1.30, Bramble is about 1.8 nautical miles away and Bembridge about 9.3, so
        // a radius of 5 keeps only Bramble and 10 keeps both.
        assertEquals(Arrays.asList("Bramble"), names(filter.runQuery("::50.76::-1.30::5")));
        assertEquals(Arrays.asList("Bembridge", "Bramble"), names(filter.runQuery("::50.76::-1.30::10")));
        assertEquals(Arrays.asList("Bembridge"), names(filter.runQuery("emb::50.76::-1.30::10")));
        // A radius of 0 sets no distance limit, so all three come back.
        assertEquals(Arrays.asList("Bembridge", "Bramble", "Fastnet"), names(filter.runQuery("::50.76::-1.30::0")));
        // A place that is no waypoint (latitude 95) makes the whole text a name filter.
        assertEquals(Arrays.asList(), names(filter.runQuery("::95::-1.30::10")));
    }

    /**
     * Reads the name column of every row, then closes the cursor once it is used up.
     */
    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow(DbUtility.KEY_WP_NAME)));
        }
        c.close();
        return names;
    }
}
