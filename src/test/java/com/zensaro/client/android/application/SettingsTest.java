/*
 * Checks the settings screen against the app's preference readers. The first test starts race mode
 * on a built course, picks the second speed_unit choice through the settings list and waits for
 * race mode's SOG unit label to show km/h, so a change in settings must reach a running race
 * screen. The second test records what each reader returns before the settings screen exists. It
 * then checks that every list and check box starts at that value and that each choice made on the
 * screen is read back the same way. leave ends race mode after each test.
 */
package com.zensaro.client.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.RaceCourse;
import com.zensaro.client.android.SpeedAndDistanceUnits;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Taken from the running application, so the readers below see the same preferences the
     * settings screen writes.
     */
    private final RacePreferences prefs = ((RaceManagerApplication) RuntimeEnvironment.getApplication()).getRacePreferences();

    @After
    public void leave() {
        RaceCourse.leaveRaceMode();
    }

    @Test
    public void pickingKmhInSettingsShowsInRaceModeSpeedUnit() throws Exception {
        RaceCourse.build();
        Activity race = RaceCourse.startRaceMode();
        TextView sogUnit = race.findViewById(R.id.infoSOGunit);
        // Waits until the label matches a text built from the race screen's own strings, so the
        // check does not depend on their wording.
        RaceCourse.await("knots", () -> sogUnit.getText().toString().equals(sog(race, R.string.text_knot_short)));

        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        ListView list = settings.getListView();
        int row = 0;
        // Rows are found by key, not by position; if no row has the speed_unit key, getItem
        // eventually fails past the end of the list.
        while (!"speed_unit".equals(((Preference) list.getAdapter().getItem(row)).getKey())) {
            row++;
        }
        // Clicking the row opens its choice dialog, and idling lets it show before its second
        // item, the one for km/h, is picked.
        list.performItemClick(null, row, row);
        RaceCourse.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        RaceCourse.idle();
        RaceCourse.await("km/h", () -> sogUnit.getText().toString().equals(sog(race, R.string.text_kmh_short)));
    }

    @Test
    public void everySettingStartsAtTheCodesDefaultAndEachChoiceIsReadable() {
        SharedPreferences sp = prefs.getPreferences();
        Map<String, Supplier<String>> lists = new LinkedHashMap<>();
        lists.put("speed_unit", prefs::getSpeedUnit);
        lists.put("large_distance_unit", prefs::getLargeDistanceUnit);
        lists.put("small_distance_unit", prefs::getSmallDistanceUnit);
        lists.put("compass_declination_value", prefs::getDeclinationUnit);
        lists.put("auto_mark_proximity", () -> sp.getString("auto_mark_proximity", RacePreferences.DEFAULT_AUTO_MARK_PROXIMITY));
        lists.put("waypoint_create_gps_accuracy", () -> sp.getString("waypoint_create_gps_accuracy", RacePreferences.DEFAULT_WAYPOINT_CREATE_GPS_ACCURACY));
        Map<String, Supplier<Boolean>> boxes = new LinkedHashMap<>();
        boxes.put("prevent_screen_sleep", prefs::isKeepScreenOn);
        boxes.put("show_on_lock_screen", prefs::isScreenLockOn);
        boxes.put("long_press_in_race_mode", () -> sp.getBoolean("long_press_in_race_mode", true));
        Map<String, Object> codeDefaults = new LinkedHashMap<>();
        // Read before the settings screen is built, so what is recorded is what the code falls
        // back to; the screen's values are then compared with these.
        lists.forEach((key, read) -> codeDefaults.put(key, read.get()));
        boxes.forEach((key, read) -> codeDefaults.put(key, read.get()));

        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class).setup().get();
        lists.forEach((key, read) -> {
            ListPreference pref = (ListPreference) settings.findPreference(key);
            assertEquals(key, codeDefaults.get(key), pref.getValue());
            // A list needs one stored value for each entry it shows.
            assertEquals(key, pref.getEntries().length, pref.getEntryValues().length);
            for (CharSequence value : pref.getEntryValues()) {
                pref.setValue(value.toString());
                assertEquals(key, value.toString(), read.get());
                // Unit and compass values must name a SpeedAndDistanceUnits constant, since
                // valueOf throws otherwise; every other value must parse as a whole number above
                // zero.
                if (key.endsWith("_unit") || key.startsWith("compass")) {
                    SpeedAndDistanceUnits.valueOf(value.toString());
                } else {
                    assertTrue(key, Integer.parseInt(value.toString()) > 0);
                }
            }
        });
        boxes.forEach((key, read) -> {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
            assertEquals(key, codeDefaults.get(key), box.isChecked());
            // Each box is flipped once, and its reader must follow the new state.
            box.setChecked(!box.isChecked());
            assertEquals(key, box.isChecked(), read.get());
        });
    }

    /**
     * Builds the whole SOG unit label from its prefix, unit and suffix strings.
     */
    private static String sog(Activity race, int unit) {
        return race.getString(R.string.text_sog_prefix) + race.getString(unit) + race.getString(R.string.text_sog_suffix);
    }
}
