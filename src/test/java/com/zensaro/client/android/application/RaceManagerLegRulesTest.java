/*
 * Exercises RaceManager's leg rules on a race of two marks, using the application and settle from
 * EditRaceTestSupport. The first test walks the legs from the first mark to past the last one,
 * then adds a finish end and a start end and checks how each changes the legs allowed. The second
 * test changes marks through the manager and, after each change, reads the race back from the
 * database through saved.
 */
package com.zensaro.client.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.viewcontroller.EditRaceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The race manager's leg numbering and its line end and mark rules, on a race of two marks. */
@RunWith(RobolectricTestRunner.class)
public class RaceManagerLegRulesTest extends EditRaceTestSupport {

    /**
     * The database the race manager saves to, so saved reads back what persistRace wrote.
     */
    private final DbUtility db = app.getDB();

    @Test
    public void legsRunFromTheStartThroughTheMarksToTheFinish() throws Exception {
        settle();
        RaceManager rm = app.getRaceManager();
        rm.setRace(AndroidRace.create("Legs"));
        rm.addMark(db.createWaypoint("A", "", 50.01, -1.0, "", false), "p", 'M');
        rm.addMark(db.createWaypoint("B", "", 50.02, -1.0, "", false), "s", 'M');
        AndroidRace race = rm.getCurrentRace();

        assertEquals("no start line: the first mark's leg", 1, rm.getCurrentLeg());
        // incrementLeg moves the leg from 1 to 2 even though no leg listener is registered.
        rm.incrementLeg(); // no leg listener yet
        assertEquals(2, rm.getCurrentLeg());
        assertTrue(rm.setCurrentLeg(2));
        // With two marks and no finish, legs 1 to 3 are accepted and 5 is refused. Leg 3, one past
        // the last mark, ends the race, while the stored leg stays at 2.
        assertFalse(rm.setCurrentLeg(5));
        assertTrue("past the last mark with no finish line", rm.setCurrentLeg(3));
        assertTrue(race.isRaceHasFinished());
        assertEquals(2, race.getCurrentLeg());

        rm.addFinishMark(db.createWaypoint("F", "", 50.03, -1.0, "", false), "pl");
        // Once a finish end exists, leg 3 is the finish line's leg: the race is running again and
        // its mark is F. Incrementing from there ends the race and stores leg 4.
        rm.setCurrentLeg(3);
        assertFalse(race.isRaceHasFinished());
        assertEquals("F", race.getCurrentLegMark().toString());
        rm.incrementLeg(); // from the finish line leg
        assertTrue(race.isRaceHasFinished());
        assertEquals(4, race.getCurrentLeg());

        // Rounding xl is neither port nor starboard, so no start end is set and leg 0 still falls
        // back to 1.
        rm.addStartMark(db.createWaypoint("S", "", 50.0, -1.0, "", false), "xl");
        assertNull("a start end is port or starboard", race.getStartLinePort());
        rm.setCurrentLeg(0);
        assertEquals(1, rm.getCurrentLeg());
        // A starboard start end (sl) makes leg 0 valid, and its leg symbol is S.
        rm.addStartMark(db.createWaypoint("P", "", 50.0, -1.002, "", false), "sl");
        rm.setCurrentLeg(0);
        assertEquals(0, rm.getCurrentLeg());
        assertEquals("S", rm.getCurrentLegNumberSymbol());
    }

    @Test
    public void markChangesAreSaved() throws Exception {
        settle();
        RaceManager rm = app.getRaceManager();
        rm.setRace(AndroidRace.create("Marks"));
        rm.addMark(db.createWaypoint("A", "", 50.01, -1.0, "", false), "s", 'M');
        rm.addMark(db.createWaypoint("B", "", 50.02, -1.0, "", false), "p", 'M');
        long c = db.createWaypoint("C", "", 50.02, -0.99, "", false);
        saved(rm);
        // updateMark puts a new waypoint at a mark index and keeps that mark's rounding and type,
        // so index 1 becomes C but stays p and M; index 2 is out of range for two marks.
        assertTrue(rm.updateMark(c, 1));
        assertFalse("no third mark", rm.updateMark(c, 2));
        AndroidMark replaced = saved(rm).getMarkList().get(1);
        assertEquals("C p M", replaced + " " + replaced.getRounding() + " " + replaced.getType());
        // A rounding changed on the race object itself, not through the manager, is still written
        // by persistRace.
        rm.getCurrentRace().updateMarkRounding(0, "sl");
        assertEquals("sl", saved(rm).getMarkList().get(0).getRounding());
        // Index -4 stands for the finish line's port end; the race had no finish, and the new end
        // gets type F and rounding pl.
        assertTrue(rm.updateMark(c, -4));
        AndroidMark end = saved(rm).getFinishLinePort();
        assertEquals("C F pl", end + " " + end.getType() + " " + end.getRounding());
    }

    /** Saves the current race as the editor does and reads it back. */
    private AndroidRace saved(RaceManager rm) throws Exception {
        rm.persistRace();
        settle();
        return db.fetchRace(rm.getCurrentRace().getUuid());
    }
}
