/*
 * Runs the race-progress upload against the stub server from WebApiServerTestBase. One test
 * simulates a GPS fix while racing and waits until the server has recorded an event with the
 * race's id, the fix's latitude and event type 0. The other restarts the server with a different
 * signing key and checks that RaceProgressAsyncTask reports failure, with and without a web API
 * address set.
 */
package com.zensaro.client.android.raceprogress;

import static com.zensaro.client.android.webapi.WebApiTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zensaro.client.android.webapi.WebApiServerTestBase;
import com.zensaro.client.android.webapi.WebRequestFetcherImpl;
import com.zensaro.model.RaceLogEvent;
import com.zensaro.stubserver.WebApiServer;

import org.junit.Test;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class WebApiProgressTest extends WebApiServerTestBase {

    @Test
    public void gpsFixWhileRacingReachesTheServer() throws Exception {
        String raceUuid = app.getRaceManager().getCurrentRace().getUuid();
        app.startRacing();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.79);
        fix.setLongitude(-1.31);
        fix.setSpeed(3f);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow location manager, so it reaches the app by its usual
        // listener path; settle waits until the server has logged an event.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle(() -> !server.events.isEmpty());
        assertEquals(raceUuid, server.events.get(0).get("raceId").getAsString());
        assertEquals(50.79, server.events.get(0).get("latitude").getAsDouble(), 1e-9);
        assertEquals("0", server.events.get(0).get("eventType").getAsString());
    }

    @Test
    public void wronglySignedRepliesAreRefused() throws Exception {
        server.stop();
        // The server is replaced on the same port with a key the app does not hold, so its replies
        // fail the app's signature check.
        server = WebApiServer.start(80, "not the app's key");
        List<RaceLogEvent> events = Arrays.asList(RaceLogEvent.create(1700000000L, "0", 1, 50.79, -1.31, 0, 3, "", "r1"));
        WebRequestFetcherImpl fetcher = new WebRequestFetcherImpl(app.getHmacKey(), "1.0");
        // doInBackground runs directly on the test thread, and false means the events were not
        // accepted.
        assertEquals(false, new RaceProgressAsyncTask(app, fetcher).doInBackground(events));
        assertNull(app.getWebApiUrl());
        app.setWebApiUrl(new URL("http://api.raceshare.example/1.0"));
        // Setting an address makes no difference: the wrongly signed reply is still refused.
        assertEquals(false, new RaceProgressAsyncTask(app, fetcher).doInBackground(events));
    }
}
