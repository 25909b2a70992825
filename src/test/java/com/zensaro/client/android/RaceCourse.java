/*
 * Lets race-mode tests build a fixed course and drive it. A test calls build to store the
 * waypoints and put them in the race manager, and startRaceMode to open race mode from the
 * launcher. It then calls fix for each boat position and await to wait for the screen to react,
 * and ends with leaveRaceMode. The static fix-time counter and raceMode carry over between tests
 * in one run.
 */
package com.zensaro.client.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.viewcontroller.MainActivity;
import com.zensaro.client.android.viewcontroller.RaceViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper for race mode: a race of a start line (west to east along 50N), three marks and a
 * finish line, built through the race manager as the editor builds it; GPS fixes sent through the
 * shadow LocationManager; distances and bearings worked out by hand on a sphere.
 */
public final class RaceCourse {

    /**
     * Each point is {latitude, longitude}; the start line spans 0.004° of longitude at 50N, about
     * 286 m, centred on -1.0.
     */
    public static final double[] START_PORT = {50.0, -1.002}, START_STARBOARD = {50.0, -0.998};
    /**
     * North lies 0.01° of latitude (about 1112 m) north of the start line's centre, East about 715
     * m east of North, and South 0.013° (about 1446 m) south of East.
     */
    public static final double[][] MARKS = {{50.01, -1.0}, {50.01, -0.99}, {49.997, -0.99}};
    /**
     * A line of about 286 m centred on -0.99, between East and South on their meridian.
     */
    public static final double[] FINISH_PORT = {50.005, -0.992}, FINISH_STARBOARD = {50.005, -0.988};
    private static long time = 1700000000000L;
    /**
     * Kept so leaveRaceMode can pause it; null when none is running.
     */
    private static ActivityController<RaceViewActivity> raceMode;

    public static RaceManagerApplication app() {
        return (RaceManagerApplication) RuntimeEnvironment.getApplication();
    }

    /** Makes the course the current race, once the app's binding to its service has completed. */
    public static RaceManager build() throws Exception {
        idle();
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RaceManager rm = app().getRaceManager();
        rm.addStartMark(waypoint("Pin", START_PORT), "pl");
        rm.addStartMark(waypoint("Committee", START_STARBOARD), "sl");
        rm.addMark(waypoint("North", MARKS[0]), "p", 'M');
        rm.addMark(waypoint("East", MARKS[1]), "s", 'M');
        rm.addMark(waypoint("South", MARKS[2]), "p", 'M');
        rm.addFinishMark(waypoint("Green", FINISH_PORT), "pl");
        rm.addFinishMark(waypoint("Red", FINISH_STARBOARD), "sl");
        return rm;
    }

    private static long waypoint(String name, double[] p) throws Exception {
        // Returns the new row id as createWaypoint gives it, for the race manager calls above.
        return app().getDB().createWaypoint(name, "", p[0], p[1], "course", false);
    }

    /** Starts race mode as the sailor does: the launcher's start racing button. */
    public static RaceViewActivity startRaceMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Popping that intent, or nothing when none was started, leaves the start racing intent as
        // the next one read.
        shadowOf(main).getNextStartedActivity(); // the first-run wizard, on a fresh install
        main.findViewById(R.id.button_start_racing).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // setup runs the lifecycle through resume, so race mode is running on return.
        raceMode = Robolectric.buildActivity(RaceViewActivity.class, started).setup();
        return raceMode.get();
    }

    /** Pauses race mode as leaving its screen does, so that its poll stops before the next test. */
    public static void leaveRaceMode() {
        if (raceMode != null) {
            raceMode.pause();
            raceMode = null;
        }
    }

    /** Sends a GPS fix a second after the one before, with a fix time 30 s after it. */
    public static Location fix(double lat, double lon, float speed, float bearing) {
        // Advances the looper clock by 1 s and runs what falls due, such as race mode's poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        // Each fix is stamped 30 s after the previous one, so fix times only increase.
        l.setTime(time += 30000);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        idle();
        return l;
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** {distance in metres, initial bearing in degrees 0..360} from a to b on a sphere. */
    public static double[] distanceAndBearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        // h is the haversine of the central angle; e.g. (50, -1) to North gives dl 0, so h comes
        // from latitude alone: about 1112 m at bearing 0.
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        // 6371008.8 m is the mean Earth radius; adding 360 before % maps atan2's -180..180 to
        // 0..360, e.g. due west, -90, becomes 270.
        return new double[] {2 * 6371008.8 * Math.asin(Math.sqrt(h)), (bearing + 360) % 360};
    }

    /** Runs the main looper until the condition holds (race mode polls about once a second). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 8 s; a condition already true returns at once without idling.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    public static void idle() {
        // Runs only work already due; unlike fix, it does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
