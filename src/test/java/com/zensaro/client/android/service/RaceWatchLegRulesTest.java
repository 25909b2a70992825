/*
 * Checks the race manager's leg rules through shared course helpers. A fix counts toward a leg
 * change only after the race manager has taken a position in, as race mode's poll does. A mark is
 * passed once a fix is within the proximity setting, and a second race is started across its own
 * start line. The log keeps at most one position row a minute.
 */
package com.zensaro.client.android.service;

import static com.zensaro.client.android.RaceCourse.*;
import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.model.AndroidRace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules race watching rests on: leg advance by mark proximity, one log row a minute. */
@RunWith(RobolectricTestRunner.class)
public class RaceWatchLegRulesTest {

    /**
     * Set by each test from build() and used by the at helper.
     */
    private RaceManager rm;

    @Test
    public void aFixWithinTheMarkProximityAdvancesTheLeg() throws Exception {
        rm = build();
        app().startRacing();
        rm.setCurrentLeg(1);
        // While the race manager has taken in no position, however close the fix: no advance.
        fix(MARKS[0][0] - 0.0001, MARKS[0][1], 3f, 0f);
        assertEquals(1, rm.getCurrentLeg());
        // 51 m from the mark with the default proximity of 50 m: no advance; 44 m: advance.
        at(MARKS[0][0] - 0.00046, MARKS[0][1]);
        assertEquals(1, rm.getCurrentLeg());
        at(MARKS[0][0] - 0.0004, MARKS[0][1]);
        assertEquals(2, rm.getCurrentLeg());
        // The proximity chosen in the settings: 445 m away advances with 500 m.
        app().getRacePreferences().savePreference("auto_mark_proximity", "500");
        // The proximity is stored as text and is used from the very next fix, with racing left
        // running.
        at(MARKS[1][0] - 0.004, MARKS[1][1]);
        assertEquals(3, rm.getCurrentLeg());
    }

    @Test
    public void theNextRaceIsStartedAcrossItsOwnStartLine() throws Exception {
        rm = build();
        app().startRacing();
        at(49.9997, -1.0);
        assertEquals(0, rm.getCurrentLeg());
        app().stopRacing();
        // The next race starts 2 km further north.
        rm.setRace(AndroidRace.create("Second"));
        rm.addStartMark(app().getDB().createWaypoint("Pin 2", "", 50.02, -1.002, "course", false), "pl");
        rm.addStartMark(app().getDB().createWaypoint("Committee 2", "", 50.02, -0.998, "course", false), "sl");
        rm.addMark(app().getDB().createWaypoint("North 2", "", 50.03, -1.0, "course", false), "p", 'M');
        app().startRacing();
        // This point is 0.0003° short of the new line, about 33 m, yet well north of the first
        // race's line, so an advance here would mean the old line was still in use.
        at(50.0197, -1.0);
        assertEquals("short of its line, past the first race's", 0, rm.getCurrentLeg());
        at(50.0203, -1.0);
        assertEquals(1, rm.getCurrentLeg());
    }

    /** A fix the race manager has taken in, as race mode's poll does, then the next fix there. */
    private void at(double lat, double lon) throws Exception {
        fix(lat, lon, 3f, 0f);
        // Polling the current leg's mark information is what takes the first fix in; the second
        // fix is then judged against the mark.
        rm.getMarkInformation(rm.getCurrentLeg());
        fix(lat, lon, 3f, 0f);
    }

    @Test
    public void theLogTakesAtMostOneFixAMinute() throws Exception {
        rm = build();
        app().startRacing();
        // Fixes 30 s apart: rows for the first and for the one 90 s later.
        for (int i = 0; i < 4; i++) {
            fix(49.99, -1.0, 3f, 0f);
        }
        // The database is opened straight from its file, and try-with-resources closes it again.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getContext().getDatabasePath("RegattaData").getPath(), null, 0)) {
            // With fixes at 0, 30, 60 and 90 s, only the first and last are logged, so a fix
            // exactly a minute after the last row adds none.
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "log", "event_type = '0'"));
        }
    }
}
