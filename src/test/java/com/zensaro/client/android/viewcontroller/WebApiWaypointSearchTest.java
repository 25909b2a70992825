/*
 * Drives the online waypoint search screen under Robolectric, against a local WebApiServer on port
 * 80 that signs with the app's HMAC key. Each search is opened the way a user reaches it: through
 * the first option of AddNewWaypointsActivity, whose started intent builds
 * CreateWaypointFromWebApiActivity. A simulated GPS fix lets the search run. The helpers then poll
 * through WebApiTestSupport.settle until the status text leaves its transient states, and read the
 * waypoint names back from the app database. The server field stays null until a test starts a
 * server, which is why stopServer checks for null.
 */
package com.zensaro.client.android.viewcontroller;

import static com.zensaro.client.android.webapi.WebApiTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplicationImpl;
import com.zensaro.stubserver.WebApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebApiWaypointSearchTest {

    private RaceManagerApplicationImpl app;
    /**
     * Null until a test starts a server; the error test checks the no-server reply before starting
     * one.
     */
    private WebApiServer server;

    @Before
    public void startApp() {
        app = (RaceManagerApplicationImpl) RuntimeEnvironment.getApplication();
    }

    private void fixNearTheSolent() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.79);
        fix.setLongitude(-1.31);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix to the location listeners the activity
        // registered, so a search already waiting for a fix starts at this point.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void searchWaitsForFixAndSavesOnlyNearbyWaypointsOnce() throws Exception {
        // The server is started before the screen opens, so the first request after the fix gets a
        // reply from it.
        server = WebApiServer.start(80, app.getHmacKey());
        // Opened before any fix, the search waits; the first fix starts it.
        CreateWaypointFromWebApiActivity waiting = open();
        assertEquals("Waiting for location", text(waiting).getText().toString());
        fixNearTheSolent();
        assertEquals("4 new Waypoints added", result(waiting));
        assertEquals("[Bramble Bank, Calshot Spit, East Lepe, Gurnard Ledge]", savedWaypoints().toString());
        // A second search over the same area saves nothing again, so the four names already stored
        // count as known and the count stays 4.
        assertEquals("0 new Waypoints added", search());
        assertEquals(4, savedWaypoints().size());
    }

    @Test
    public void serverDownOrWronglySignedReplyGivesErrorText() throws Exception {
        // The fix is given before any server runs, so the first search fails to connect and shows
        // the generic error text.
        fixNearTheSolent();
        assertEquals("An Error occurred. \nPlease try again later", search());
        // Signed with a different key, the server's reply fails the signature check and gives the
        // same text as a failed connection, and no waypoint is stored.
        server = WebApiServer.start(80, "not the app's key");
        assertEquals("An Error occurred. \nPlease try again later", search());
        assertEquals(0, savedWaypoints().size());
    }

    /** Opens the online search from "add waypoints" and returns the text it ends with. */
    private String search() throws Exception {
        return result(open());
    }

    private CreateWaypointFromWebApiActivity open() {
        AddNewWaypointsActivity add = Robolectric.buildActivity(AddNewWaypointsActivity.class).setup().get();
        ((ListView) add.findViewById(R.id.listview_add_new_waypoints_options)).performItemClick(null, 0, 0);
        // Reuses the exact intent that the add screen started, so any extras it set reach the
        // search activity.
        Intent started = shadowOf(add).getNextStartedActivity();
        return Robolectric.buildActivity(CreateWaypointFromWebApiActivity.class, started).setup().get();
    }

    private String result(CreateWaypointFromWebApiActivity search) throws Exception {
        // Requesting, Adding and Waiting are the transient texts; polling stops at the first other
        // text. A search with no fix would stay on Waiting until settle times out after 20 s.
        settle(() -> !text(search).getText().toString().matches("(Requesting|Adding|Waiting).*"));
        return text(search).getText().toString();
    }

    private static TextView text(CreateWaypointFromWebApiActivity search) {
        return search.findViewById(R.id.gps_fix_text);
    }

    private List<String> savedWaypoints() {
        List<String> names = new ArrayList<String>();
        // Try-with-resources closes the cursor even if an assertion elsewhere throws. Column 1 is
        // read as the name, as the expected name lists show.
        try (Cursor c = app.getDB().fetchAllWaypoints()) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }
}
