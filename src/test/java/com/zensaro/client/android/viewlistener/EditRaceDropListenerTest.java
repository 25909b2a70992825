/*
 * Builds a race with start ends A and B, finish starboard D and marks M1 to M3, then feeds
 * EditRaceDropListener a fixed sequence of drop(from, to) rows and checks where each mark lands,
 * its type and rounding codes, and the order of callbacks. Each drop works on the state the
 * previous one left, so the steps cannot be reordered. The finish-end rows move with the mark
 * count: with three marks they are 9 and 10, and with two marks the finish port is row 8.
 */
package com.zensaro.client.android.viewlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.viewcontroller.EditRaceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Drops in the editor's list, by row: 1 and 2 start ends, 4.. marks, last two finish ends. */
@RunWith(RobolectricTestRunner.class)
public class EditRaceDropListenerTest {

    /**
     * Holds "update" or "error" in the order the listener calls back; the final assertion compares
     * the whole sequence.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void dropsMoveOrSwapLineEndsAndMoveMarks() throws Exception {
        RaceManagerApplication app = (RaceManagerApplication) RuntimeEnvironment.getApplication();
        AndroidRace race = AndroidRace.create("R");
        EditRaceTestSupport.settle();
        app.getRaceManager().setRace(race);
        race.setStartLinePort(mark("A"));
        race.setStartLineStarboard(mark("B"));
        race.setFinishLineStarboard(mark("D"));
        for (String name : new String[] {"M1", "M2", "M3"}) {
            race.addMark(mark(name));
        }
        EditRaceDropListener drop = new EditRaceDropListener(app, new EditRaceDropListener.updateCallBack() {
            public void update() {
                calls.add("update");
            }

            public void updateWithError() {
                calls.add("error");
            }
        });

        drop.drop(1, 9); // start port to the empty finish port: moved
        assertNull(race.getStartLinePort());
        assertEquals("A F pl", describe(race.getFinishLinePort()));
        // A taken slot swaps instead of moving, and each mark takes the type and rounding of its
        // new slot: D becomes S sl and B becomes F sl.
        drop.drop(10, 2); // finish starboard onto the start starboard: swapped
        assertEquals("D S sl", describe(race.getStartLineStarboard()));
        assertEquals("B F sl", describe(race.getFinishLineStarboard()));
        // Row 5 is the second of three marks, M2. After this move the marks are [M1, M3] at rows 4
        // and 5.
        drop.drop(5, 1); // a mark onto the empty start port
        assertEquals("M2 S pl", describe(race.getStartLinePort()));
        drop.drop(5, 4); // marks reorder
        assertEquals("[M3, M1]", race.getMarkList().toString());
        // Row 3 is a heading, so nothing changes and the listener reports an error, which is the
        // fifth recorded call.
        drop.drop(4, 3); // onto the race marks heading
        assertEquals("[M3, M1]", race.getMarkList().toString());
        // With two marks the finish port is row 8. A, which held it, swaps into M3's place in the
        // mark list and becomes type M with rounding p.
        drop.drop(4, 8); // a mark onto the taken finish port: swapped
        assertEquals("M3 F pl", describe(race.getFinishLinePort()));
        assertEquals("[A, M1]", race.getMarkList().toString());
        assertEquals("A M p", describe(race.getMarkList().get(0)));
        drop.drop(1, 5); // a line end onto a mark: refused
        assertEquals("[A, M1]", race.getMarkList().toString());
        assertEquals("[update, update, update, update, error, update, error]", calls.toString());
    }

    private static AndroidMark mark(String name) throws Exception {
        // Every mark starts with type M and rounding p at position 0. Its toString gives the
        // waypoint name, which describe relies on.
        return AndroidMark.create(0, new AndroidWaypoint(name, "", 50.1, -1), "p", "M");
    }

    private static String describe(AndroidMark m) {
        return m + " " + m.getType() + " " + m.getRounding();
    }
}
