/*
 * Builds a race whose start and finish ends are set on the wrong sides, then calls
 * reorderMarkPosition. It checks that each line's ends are swapped to suit the course, that the
 * start's port end takes rounding pl and type S, and that every mark has a positive distance. A
 * second reorder, with the ends already right, must leave them where they are.
 */
package com.zensaro.client.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Line ends are set right when the course crosses each line from its port end to its starboard
 * end: the start line before the first mark, the finish line after the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class RaceLineSwapTest {

    @Test
    public void lineEndsOnTheWrongSidesAreSwappedAndEveryMarkIsMeasured() throws Exception {
        AndroidRace race = AndroidRace.create("R");
        // Both lines run west to east and the course lies north of the start and of the finish.
        race.setStartLinePort(mark("East start", 50.0, -0.998));
        // Sailing north from this line, the port end is the west one, so giving East start as port
        // puts it on the wrong side.
        race.setStartLineStarboard(mark("West start", 50.0, -1.002));
        race.setFinishLinePort(mark("West finish", 50.005, -0.992));
        race.setFinishLineStarboard(mark("East finish", 50.005, -0.988));
        race.addMark(mark("A", 50.01, -1.0));
        race.addMark(mark("B", 50.012, -0.99));

        // Moving mark 1 to position 0 makes the course B then A. The finish is then reached
        // southward from A, so its port end must be the east one.
        race.reorderMarkPosition(1, 0);
        assertEquals("West start", race.getStartLinePort().toString());
        assertEquals("East start", race.getStartLineStarboard().toString());
        assertEquals("East finish", race.getFinishLinePort().toString());
        assertEquals("West finish", race.getFinishLineStarboard().toString());
        assertEquals("pl S", race.getStartLinePort().getRounding() + " " + race.getStartLinePort().getType());
        for (AndroidMark m : race.getMarkList()) {
            assertTrue(m + " measured", m.getDistance() > 0);
        }

        // Already right: nothing moves.
        race.reorderMarkPosition(0, 1);
        assertEquals("West start", race.getStartLinePort().toString());
        assertEquals("East finish", race.getFinishLinePort().toString());
    }

    /**
     * Every mark starts with rounding p and type M, so any other value seen above was set by the
     * reorder.
     */
    private static AndroidMark mark(String name, double lat, double lon) throws Exception {
        return AndroidMark.create(0, new AndroidWaypoint(name, "", lat, lon), "p", "M");
    }
}
