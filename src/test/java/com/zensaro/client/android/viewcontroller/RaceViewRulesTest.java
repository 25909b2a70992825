/*
 * Checks how race mode handles the BACK and MENU keys, with the long-press preference on (the
 * default) and off. It also checks which list rows a long press turns into the current leg, and
 * that pausing and resuming leaves one polling thread. Every test builds the course with the
 * statically imported helpers, and leave() exits race mode after each one. Key events go straight
 * to dispatchKeyEvent, and the repeat count tells a held key from a tapped one.
 */
package com.zensaro.client.android.viewcontroller;

import static com.zensaro.client.android.RaceCourse.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Race mode's key rules with and without long-press mode, and which rows a long press sets. */
@RunWith(RobolectricTestRunner.class)
public class RaceViewRulesTest {

    private RaceViewActivity rv;

    /**
     * Sends a key event with the given action, key code and repeat count, then runs one second of
     * looper time so posted toasts and drawer animations finish. Returns whether the activity
     * handled the event.
     */
    private boolean key(int action, int code, int repeat) {
        boolean handled = rv.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return handled;
    }

    @After
    public void leave() {
        leaveRaceMode();
    }

    /**
     * A tapped key only hints; the same key held acts.
     */
    @Test
    public void inLongPressModeKeysMustBeHeld() throws Exception {
        build();
        rv = startRaceMode();
        SlidingDrawer drawer = rv.findViewById(R.id.slidingDrawer1);
        // A tapped BACK only tells how to leave.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // The tapped BACK is handled, and race mode stays open; a toast says to hold the key.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertEquals(rv.getString(R.string.text__long_press_to_exit_race_mode), ShadowToast.getTextOfLatestToast());
        // MENU held opens the drawer at its first repeat and, held long, leaves it open.
        for (int repeat = 0; repeat < 7; repeat++) {
            // Repeats 0 to 6 stand for a key held down.
            key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, repeat);
        }
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        assertTrue(drawer.isOpened());
        // A tapped BACK closes it, a tapped MENU on a closed drawer only hints.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // A tapped BACK closes an open drawer without leaving race mode.
        assertFalse(drawer.isOpened());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        assertFalse(drawer.isOpened());
        assertEquals(rv.getString(R.string.text__long_press_buttons_in_race_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(rv.isFinishing());
        // BACK held leaves race mode.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        // BACK with repeat count 1 already counts as held and finishes the activity.
        assertTrue(rv.isFinishing());
    }

    /**
     * With the preference off, taps act at once.
     */
    @Test
    public void withoutLongPressModeKeysActAtOnce() throws Exception {
        build();
        // Saved before race mode starts, so the activity reads it when it is created.
        app().getRacePreferences().savePreference("long_press_in_race_mode", false);
        rv = startRaceMode();
        SlidingDrawer drawer = rv.findViewById(R.id.slidingDrawer1);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        assertTrue(drawer.isOpened());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        assertFalse(drawer.isOpened());
        // Here a plain click on the drawer button is enough to open the drawer.
        rv.findViewById(R.id.race_info_drawer_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(rv.isFinishing());
    }

    /**
     * A long press on a title row does nothing; on any other row it sets that row's leg.
     */
    @Test
    public void aLongPressSetsTheLegOfTheRowsLineOrMark() throws Exception {
        RaceManager rm = build();
        rv = startRaceMode();
        ListView list = rv.findViewById(R.id.listview_new_course_waypoints);
        // Rows: start title, start line, marks title, three marks, finish title, finish line.
        int[] legs = {-1, 0, -1, 1, 2, 3, -1, 4};
        // Resetting the leg to 2 before every row means a title row's unchanged leg is tested
        // against 2, not against the leg the previous row set.
        for (int row = legs.length - 1; row >= 0; row--) {
            rm.setCurrentLeg(2);
            // A null view is passed, so the listener must act on the position alone.
            boolean handled = list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
            assertEquals("row " + row, legs[row] >= 0, handled);
            assertEquals("row " + row, legs[row] >= 0 ? legs[row] : 2, rm.getCurrentLeg());
        }
    }

    @Test
    public void aQuickPauseAndResumeLeavesOnePoller() throws Exception {
        build();
        // Threads left from earlier tests in the same process are recorded so only new ones are
        // counted.
        Set<Thread> earlier = pollers();
        ActivityController<RaceViewActivity> race = Robolectric.buildActivity(RaceViewActivity.class).setup();
        race.pause().resume();
        Set<Thread> started = pollers();
        started.removeAll(earlier);
        // Waits up to four seconds for threads stopped by the pause to end, dropping each one that
        // is no longer alive.
        for (long end = System.currentTimeMillis() + 4000; started.size() > 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            started.retainAll(pollers());
        }
        assertEquals(1, started.size());
        // Pausing again stops the remaining poller before the test returns.
        race.pause();
    }

    /** The live threads that race mode polls the race manager on. */
    private static Set<Thread> pollers() {
        // Lists the live threads whose own class is declared inside RaceViewActivity. A plain
        // Thread running a Runnable would not match.
        Set<Thread> found = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getEnclosingClass() == RaceViewActivity.class) {
                found.add(t);
            }
        }
        return found;
    }
}
