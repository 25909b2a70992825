/*
 * Runs race watching as a user would. Race mode is started from the app, and the watcher service
 * and its ongoing notification are checked. Fixes then walk the boat over the start line, round
 * each mark and cross the finish. Each step waits until race mode shows the fix, which is when the
 * race manager has taken it in, then checks the leg and the notification text. At the end it
 * checks the log rows and that stopping racing stops the watching.
 */
package com.zensaro.client.android.service;

import static com.zensaro.client.android.RaceCourse.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.viewcontroller.RaceViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Race watching from the app's start: sailing the course advances the legs and finishes. */
@RunWith(RobolectricTestRunner.class)
public class RaceWatchSailTest {

    private RaceViewActivity rv;

    /**
     * Runs even when an assertion fails, so race mode is always left before the next test.
     */
    @After
    public void leave() {
        leaveRaceMode();
    }

    @Test
    public void sailingTheCourseAdvancesLegsAndFinishesTheRace() throws Exception {
        RaceManager rm = build();
        rv = startRaceMode();
        Context context = app().getContext();
        assertEquals(RaceWatcherService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotification("Current leg  Start", "Next mark Start line");

        // While racing, the screen going off brings race mode back.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(RaceViewActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Near the start line's middle but not across it: still the start leg.
        sailTo(49.9997, -1.0, 50.0, -1.0, "Start");
        // The point above is 0.0003° south of the line's middle, about 33 m, so the line has not
        // been crossed.
        assertEquals(0, rm.getCurrentLeg());
        // Across the start line.
        fix(50.001, -1.0, 3f, 0f);
        assertEquals(1, rm.getCurrentLeg());
        assertTrue(rm.getCurrentRace().isRaceHasStarted());
        assertNotification("Current leg  1", "Next mark North");
        // For each mark: the name race mode should show while heading to it, then the leg number
        // and next mark once it is rounded.
        String[][] next = {{"North", "2", "East"}, {"East", "3", "South"}, {"South", "Finish", "Finish Line"}};
        for (int mark = 0; mark < 3; mark++) {
            // Each point is 0.0002° short of its mark, about 22 m, inside the default 50 m
            // proximity; the second fix at the same spot is the one that advances the leg.
            sailTo(MARKS[mark][0] - 0.0002, MARKS[mark][1], MARKS[mark][0], MARKS[mark][1], next[mark][0]);
            fix(MARKS[mark][0] - 0.0002, MARKS[mark][1], 3f, 0f);
            // Crossing the start gave leg 1, so rounding the first mark gives leg 2.
            assertEquals(mark + 2, rm.getCurrentLeg());
            assertNotification("Current leg  " + next[mark][1], "Next mark " + next[mark][2]);
        }
        assertFalse(rm.getCurrentRace().isRaceHasFinished());
        // Across the finish line.
        fix(50.0055, -0.99, 3f, 0f);
        assertTrue(rm.getCurrentRace().isRaceHasFinished());
        assertNotification("Race completed", "");

        // One row for the first fix, one at the start and the finish; each leg change is told twice.
        List<String> rows = new ArrayList<String>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("RegattaData").getPath(), null, 0);
                Cursor c = db.rawQuery("select event_type, leg_number from log where race_id = ? order by _id",
                new String[] {rm.getCurrentRace().getUuid()})) {
            while (c.moveToNext()) {
                // Each row is the event type followed by the leg number, so a row of type R at leg
                // 1 reads "R1".
                rows.add(c.getString(0) + c.getInt(1));
            }
        }
        assertEquals(Arrays.asList("00", "R1", "S1", "R1", "R2", "R2", "R3", "R3", "R4", "R4", "F4"), rows);

        // Stopping racing stops the watching: no fixes asked for, no screen receiver.
        rv.findViewById(R.id.menu_item_stop_racing).performClick();
        assertFalse(app().isRacing());
        // The race's location listener must be gone from the location manager.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(app().getRaceLocationManager()));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // No activity was started, because the screen receiver no longer answers once racing has
        // stopped.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Sends a fix and waits for race mode to show the mark and its distance: the race manager has the fix. */
    private void sailTo(double lat, double lon, double markLat, double markLon, String name) throws Exception {
        fix(lat, lon, 3f, 0f);
        // Index 0 of distanceAndBearing is the distance, and race mode must show it to within 2.
        double expected = distanceAndBearing(lat, lon, markLat, markLon)[0];
        await("race mode showing the fix", () -> {
            String dtm = ((TextView) rv.findViewById(R.id.infoDTM)).getText().toString();
            // The checks run in order and stop at the first false, so parseDouble only sees text
            // that is not the placeholder.
            return name.equals(((TextView) rv.findViewById(R.id.markName)).getText().toString())
                    && !dtm.equals("-.--") && Math.abs(Double.parseDouble(dtm) - expected) < 2;
        });
    }

    private void assertNotification(String title, String text) {
        NotificationManager nm = (NotificationManager) app().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The watcher's notification is posted with R.string.local_service_started as its id.
        Notification n = shadowOf(nm).getNotification(R.string.local_service_started);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Compared with equals, so no flag other than ongoing may be set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags);
    }
}
