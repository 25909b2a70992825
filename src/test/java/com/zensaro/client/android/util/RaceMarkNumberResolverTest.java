/*
 * Checks how editor list positions map to leg numbers and marks for a race with all four line ends
 * set and three course marks. The eleven rows are the headers, the two start ends, the marks, the
 * add row and the two finish ends.
 */
package com.zensaro.client.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editor list positions to leg numbers, for a race of three marks (eleven rows). */
@RunWith(RobolectricTestRunner.class)
public class RaceMarkNumberResolverTest {

    @Test
    public void positionsResolveToLineEndsMarksAndHeaders() throws Exception {
        AndroidRace race = AndroidRace.create("R");
        AndroidMark[] ends = new AndroidMark[4];
        for (int i = 0; i < 4; i++) {
            // The ends differ only in longitude, 0.01° apart, so each is a separate object for
            // assertSame.
            ends[i] = AndroidMark.create(0, new AndroidWaypoint("E" + i, "", 50, -1 + i / 100.0), "pl", "S");
        }
        race.setStartLinePort(ends[0]);
        race.setStartLineStarboard(ends[1]);
        race.setFinishLinePort(ends[2]);
        race.setFinishLineStarboard(ends[3]);
        for (int i = 0; i < 3; i++) {
            race.addMark(AndroidMark.create(0, new AndroidWaypoint("M" + i, "", 50.1, -1 + i / 100.0), "p", "M"));
        }
        // Headers and the add row give -1, the start ends -2 and -3, the finish ends -4 and -5,
        // and marks count from 0 at row 4.
        int[] legs = {-1, -2, -3, -1, 0, 1, 2, -1, -1, -4, -5};
        for (int position = 0; position < legs.length; position++) {
            assertEquals("row " + position, legs[position], MarkNumberResolver.resolveActualMarkNumber(race, position));
        }
        // Finish rows also go by their offset from the end of the list.
        assertEquals(-4, MarkNumberResolver.resolveActualMarkNumber(race, -2));
        // Position -1 is the last row and -2 the one before it, matching rows 10 and 9.
        assertEquals(-5, MarkNumberResolver.resolveActualMarkNumber(race, -1));

        assertSame(ends[0], MarkNumberResolver.resolveActualMark(race, 1));
        assertSame(ends[1], MarkNumberResolver.resolveActualMark(race, 2));
        assertSame(ends[2], MarkNumberResolver.resolveActualMark(race, -2));
        assertSame(ends[3], MarkNumberResolver.resolveActualMark(race, -1));
        // Row 5 is the second mark, index 1 of the mark list.
        assertSame(race.getMarkList().get(1), MarkNumberResolver.resolveActualMark(race, 5));
    }
}
