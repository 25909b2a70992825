/*
 * Covers two parts of the race watch: LineCrossingWatcherImpl's test of which side of a line a
 * position lies on, and RaceManager's array of mark information. The second test uses the
 * RaceCourse helpers to build a course and feed fixes. It then compares the slots of the
 * fourteen-entry array, which mixes values with unit labels, first in knots and nautical miles,
 * then in kilometres and miles per hour.
 */
package com.zensaro.client.android.application;

import static com.zensaro.client.android.RaceCourse.*;
import static org.junit.Assert.*;

import com.zensaro.client.android.exception.LocationUnavailableException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Line crossing, and the mark information with and without a fix in the chosen units. */
@RunWith(RobolectricTestRunner.class)
public class RaceWatchLineAndInfoTest {

    @Test
    public void aLineIsPassedOnceThePositionIsOnItsFarSide() {
        // Port end west, starboard end east: sailing north crosses it.
        LineCrossingWatcher line = LineCrossingWatcherImpl.create(50.0, -1.002, 50.0, -0.998);
        assertFalse(line.hasPassedYet(49.999, -1.0));
        assertTrue(line.hasPassedYet(50.001, -1.0));
        // Swapping the two ends reverses the direction of crossing, so the same positions give the
        // opposite answers.
        LineCrossingWatcher southwards = LineCrossingWatcherImpl.create(50.0, -0.998, 50.0, -1.002);
        assertTrue(southwards.hasPassedYet(49.999, -1.0));
        assertFalse(southwards.hasPassedYet(50.001, -1.0));
        // 6.0 - 0.5 = 5.5, which is about 315.1 degrees if read as radians; the smaller angle the
        // other way round, 360 - 315.1 = 44.9 degrees, is what comes back, whichever angle is
        // given first.
        assertEquals(44.9, LineCrossingWatcherImpl.getDifferenceAngle(6.0, 0.5), 0.05);
        assertEquals(44.9, LineCrossingWatcherImpl.getDifferenceAngle(0.5, 6.0), 0.05);
    }

    @Test
    public void markInformationIsInTheChosenUnitsAndEmptyWithoutAFix() throws Exception {
        RaceManager rm = build();
        // Without a fix getMarkInformation throws, while getEmptyMarkInformation gives
        // placeholders and labels in the same slots.
        rm.setCurrentLeg(1);
        try {
            rm.getMarkInformation(1);
            fail("information without a fix");
        } catch (LocationUnavailableException expected) {
        }
        assertEquals(Arrays.asList("-.--", "BTM (T)", "-.--", "DTM (nm)", "", "", "-.-", "-:--:--", "-.-", "---", "", "VMG (kn)", "SOG (kn)", "COG (T)"),
                Arrays.asList(rm.getEmptyMarkInformation()));

        // 2.2 km south of the first mark, heading for it at 5 m/s.
        app().startRacing();
        fix(49.99, -1.0, 5f, 0f);
        // The expected distance is worked out separately. At about 2.2 km and 5 m/s, the time in
        // slot 7 is metres / 5 seconds, about 440 s, shown as 00:07:20.
        double metres = distanceAndBearing(49.99, -1.0, MARKS[0][0], MARKS[0][1])[0];
        String[] info = rm.getMarkInformation(1);
        // 5 m/s is 9.7 knots; sailing at course 0 straight along bearing 0, the made-good speed
        // equals the speed.
        assertEquals(Arrays.asList("0\u00b0", "BTM (T)", String.format("%.1f", metres / 1852), "DTM (nm)", "North", "p", "9.7"),
                Arrays.asList(info).subList(0, 7));
        assertEquals(Arrays.asList("9.7", "0\u00b0", "nm", "VMG (kn)", "SOG (kn)", "COG (T)"), Arrays.asList(info).subList(8, 14));
        assertEquals(String.format("00:%02d:%02d", (int) (metres / 5) / 60, (int) (metres / 5) % 60), info[7]);

        // Kilometres and miles per hour, sailing away: no time to the mark.
        app().getRacePreferences().savePreference("large_distance_unit", "kms");
        app().getRacePreferences().savePreference("speed_unit", "mph");
        // A course of 180 points away from the mark, so the made-good speed turns negative: 5 m/s
        // is about 11.2 mph, which gives -11.2 and no time to the mark.
        fix(49.99, -1.0, 5f, 180f);
        info = rm.getMarkInformation(1);
        assertEquals(Arrays.asList(String.format("%.1f", metres / 1000), "DTM (km)", "North", "p", "-11.2", "-:--:--", "11.2", "180\u00b0", "km"),
                Arrays.asList(info).subList(2, 11));
        // Under one large unit the distance is in the small unit.
        fix(50.005, -1.0, 5f, 0f);
        // Slot 2 then holds plain metres, checked to within 3 of the distance worked out
        // separately.
        info = rm.getMarkInformation(1);
        assertEquals(Arrays.asList("DTM (m)", "m"), Arrays.asList(info[3], info[10]));
        assertEquals(distanceAndBearing(50.005, -1.0, MARKS[0][0], MARKS[0][1])[0], Double.parseDouble(info[2]), 3);
    }
}
