/*
 * Covers the waypoint list and the three ways to add waypoints: typed by hand, taken from the
 * current position, and imported from a GPX file. Every screen is reached through the user's path
 * from the tools screen. start() builds whatever activity the previous screen launched, and idle()
 * runs a short slice of main-looper time after each action. The Robolectric location manager is
 * switched on or off and fed locations to steer the GPS screens. Rows are read through the list
 * adapter as "name|set|latitude|longitude" strings, so one assertion covers the saved values and
 * their display format.
 */
package com.zensaro.client.android.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.h3r3t1c.filechooser.FileChooser;
import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Waypoint list and the ways to add waypoints, each reached from the tools screen. */
@RunWith(RobolectricTestRunner.class)
public class WaypointScreensTest {

    /**
     * Fields are rebuilt for each test, and Robolectric resets the application between tests.
     */
    private final RaceManagerApplication app = (RaceManagerApplication) RuntimeEnvironment.getApplication();
    /**
     * Robolectric's location manager, whose shadow enables providers, sets the last known location
     * and delivers simulated locations.
     */
    private final LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /**
     * One dialog is used for several entries, because it stays open after a successful save.
     */
    @Test
    public void twoWaypointsTypedByHandShowInTheList() throws Exception {
        ActivityController<?> list = openList();
        // An empty list shows the blurb in place of rows.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.text_waypoint_list_no_waypoints_blurb).getVisibility());
        // Option 1 of the add screen opens the dialog for typing a waypoint by hand.
        Activity dialog = start(openAdd(list, 1)).get();
        Button ok = dialog.findViewById(R.id.button_ok);

        // Null leaves a field as it is. An empty name keeps OK disabled even with valid
        // coordinates.
        type(dialog, "", "Solent", "50 47.5 N", "1 17.25 W");
        assertFalse("empty name", ok.isEnabled());
        // 47.5 minutes is 47 minutes 30 seconds.
        assertEquals("50° 47' 30\" N", text(dialog, R.id.text_waypoint_latitude_formated));
        type(dialog, "Alpha", null, null, null);
        ok.performClick();
        assertEquals(string(R.string.text_create_new_waypoint_success), ShadowToast.getTextOfLatestToast());
        // A successful save clears only the name; the set is still there, and hasSet checks that
        // it is now offered as a suggestion.
        assertEquals("", text(dialog, R.id.waypointName));
        assertTrue("set learned", hasSet(dialog, "Solent"));

        // Latitude 95 is out of range, so the formatted text stays blank and OK is disabled.
        type(dialog, "Bravo", "Solent", "95", "-2.25");
        assertEquals("latitude 95", "", text(dialog, R.id.text_waypoint_latitude_formated));
        assertFalse(ok.isEnabled());
        // With -50.5 the first click saves Bravo in the southern hemisphere; the same name again
        // gives the "already exists" toast.
        type(dialog, null, null, "-50.5", null);
        ok.performClick();
        type(dialog, "Bravo", null, "-50.5", "-2.25");
        ok.performClick();
        assertEquals(string(R.string.text_create_new_waypoint_failure_already_exists), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.button_cancel).performClick();

        // Pause and resume reload the list. The list shows degrees and decimal minutes, e.g. -50.5
        // becomes 50° 30' S and -2.25 becomes 2° 15' W.
        list.pause().resume();
        assertEquals(Arrays.asList("Alpha|Solent|50° 47.5' N|1° 17.25' W", "Bravo|Solent|50° 30' S|2° 15' W"), rows(list));
    }

    /**
     * Option 2 takes the current position, but only from an accurate enough location.
     */
    @Test
    public void currentPositionIsSavedOnceTheFixIsAccurate() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<?> list = openList();
        Activity dialog = start(openAdd(list, 2)).get();

        // A 40 m accuracy is rejected: the waiting text shows and the coordinate fields stay
        // hidden. The 5 m reading below is taken.
        fix(50.9, -1.4, 40f);
        assertEquals(string(R.string.text_waiting_for_accurate_gps_fix), text(dialog, R.id.gps_fix_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.location_fields).getVisibility());
        fix(50.75, -1.5, 5f);
        assertEquals(string(R.string.text_obtained_accurate_gps_fix), text(dialog, R.id.gps_fix_text));
        assertEquals("50.75", text(dialog, R.id.waypointLat));
        type(dialog, "Here", "Marks", null, null);
        dialog.findViewById(R.id.button_ok).performClick();
        assertEquals(string(R.string.text_create_new_waypoint_success), ShadowToast.getTextOfLatestToast());

        list.pause().resume();
        assertEquals(Arrays.asList("Here|Marks|50° 45' N|1° 30' W"), rows(list));
    }

    /**
     * With GPS off, option 2 first raises an alert before anything else.
     */
    @Test
    public void gpsOffAlertOpensLocationSettingsAndReturnOpensTheDialog() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<?> list = openList();
        Activity add = openAdd(list, 2);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.text_gps_disabled), shadowOf(alert).getMessage().toString());
        // The positive button starts the location settings for a result; replying with code 0
        // after GPS is switched on makes the add screen start the GPS dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(add).receiveResult(settings.intent, 0, null);
        assertEquals(CreateWaypointFromGpsDialogActivity.class, start(add).get().getClass());
    }

    /**
     * Option 3 imports a GPX file.
     */
    @Test
    public void gpxFilePickedInTheFileChooserIsImported() throws Exception {
        // The files sit in a "gpx" directory of external storage, entered in the chooser through
        // its "gpx/" item.
        File dir = new File(Environment.getExternalStorageDirectory(), "gpx");
        dir.mkdirs();
        // Four waypoints with Bramble twice give three new ones, all named from their desc and put
        // in a set named after the file without ".gpx".
        write(new File(dir, "solent.gpx"), "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + wpt(50.79, -1.29, "Bramble") + wpt(50.69, -1.08, "Bembridge")
                + wpt(50.70, -1.55, "Needles") + wpt(50.79, -1.29, "Bramble") + "</gpx>");
        write(new File(dir, "notes.gpx"), "not a gpx file");
        ActivityController<?> list = openList();

        Activity done = importFile(list, "solent.gpx");
        assertEquals("3 new Waypoints added", text(done, R.id.gps_fix_text));
        assertEquals("solent", done.getIntent().getStringExtra("SetName"));
        list.pause().resume();
        assertEquals(Arrays.asList("Bembridge|solent|50° 41.4' N|1° 4.8' W", "Bramble|solent|50° 47.4' N|1° 17.4' W",
                "Needles|solent|50° 42' N|1° 33' W"), rows(list));

        // A file that is not GPX leaves the error message in the progress screen's text.
        assertEquals("An Error occurred. \nFile not valid GPX doucment",
                text(importFile(list, "notes.gpx"), R.id.gps_fix_text));
    }

    /**
     * A name filter, a distance filter, and deletion.
     */
    @Test
    public void listFiltersByNameAndDistanceAndDeletes() throws Exception {
        // From 50.76, -1.30, Bramble is about 1.8 nm away. Bembridge is about 9.4 nm away (4.2 nm
        // north-south, 8.4 nm east-west), and Fastnet is far away.
        app.getDB().createWaypoint("Bramble", "", 50.79, -1.29, "Solent", false);
        app.getDB().createWaypoint("Bembridge", "", 50.69, -1.08, "Solent", false);
        app.getDB().createWaypoint("Fastnet", "", 51.39, -9.60, "Irish", false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.76);
        here.setLongitude(-1.30);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<?> list = openList();
        Activity screen = list.get();
        assertEquals(3, rows(list).size());

        screen.findViewById(R.id.button_waypoints_search).performClick();
        EditText search = screen.findViewById(R.id.edit_view_header_search);
        // "br" matches the start of Bramble and the inside of Bembridge; rows come back sorted by
        // name.
        search.setText("br");
        assertEquals(Arrays.asList("Bembridge", "Bramble"), names(list));
        search.setText("");
        ((Spinner) screen.findViewById(R.id.searchDistance)).setSelection(1); // 5 nm
        // Only Bramble lies within 5 nm.
        idle();
        assertEquals(Arrays.asList("Bramble"), names(list));
        // No waypoint matches "x" within that distance, so the blurb changes to the filtered text.
        search.setText("x");
        assertEquals(string(R.string.text_waypoint_list_filtered_waypoints_blurb), text(screen, R.id.text_waypoint_list_no_waypoints_blurb));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_waypoint_list_no_waypoints_blurb).getVisibility());

        // Closing the search clears both filters.
        screen.findViewById(R.id.button_waypoints_search).performClick();
        assertEquals(Arrays.asList("Bembridge", "Bramble", "Fastnet"), names(list));
        idle();
        ListView listView = screen.findViewById(R.id.myListView);
        // A long click on row 1, Bramble, opens a dialog whose item 0 deletes it.
        listView.getChildAt(1).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(Arrays.asList("Bembridge", "Fastnet"), names(list));
    }

    /**
     * Opens the waypoint list from the tools screen and checks that the button started
     * EditWaypointsActivity.
     */
    private ActivityController<?> openList() {
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        tools.findViewById(R.id.button_tools_waypoints).performClick();
        ActivityController<?> list = start(tools);
        assertEquals(EditWaypointsActivity.class, list.get().getClass());
        return list;
    }

    /** Waypoint list, menu, "add waypoints", then the option at the given position. */
    private Activity openAdd(ActivityController<?> list, int option) {
        // The position picks the option in the add screen's list: 1 typed by hand, 2 current
        // position, 3 GPX file.
        shadowOf(list.get()).clickMenuItem(R.id.menu_item_create_new_waypoint);
        Activity add = start(list.get()).get();
        shadowOf((ListView) add.findViewById(R.id.listview_add_new_waypoints_options)).performItemClick(option);
        idle();
        return add;
    }

    /** Picks the file in the chooser opened from "add waypoints" and waits for the import to end. */
    private Activity importFile(ActivityController<?> list, String name) throws Exception {
        // The chooser is built from the add screen's request, the file is picked, and the
        // chooser's result is passed back to the add screen.
        Activity add = openAdd(list, 3);
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick.intent).setup().get();
        click(chooser.getListView(), "gpx/");
        click(chooser.getListView(), name);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        Activity progress = start(add).get();
        // The import has run and shown its result (the spinner also hides at its first progress).
        EditRaceTestSupport.settle();
        // The progress screen is returned after settle has let its background import finish.
        return progress;
    }

    /**
     * Clicks every item in the list that equals the given text.
     */
    private static void click(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(text)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /**
     * Idles first so a posted startActivity has run. The next started intent names the class to
     * build, and an unknown class fails the test.
     */
    private static ActivityController<?> start(Activity from) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            ActivityController<?> c = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the name, set, latitude and longitude fields in that order, skipping each null value so
     * earlier input stays.
     */
    private static void type(Activity dialog, String name, String set, String lat, String lon) {
        String[] values = {name, set, lat, lon};
        int[] ids = {R.id.waypointName, R.id.waypointSetName, R.id.waypointLat, R.id.waypointLon};
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((TextView) dialog.findViewById(ids[i])).setText(values[i]);
            }
        }
    }

    /** Types the start of a set name and waits for the set field's suggestions. */
    private static boolean hasSet(Activity dialog, String set) throws InterruptedException {
        // Typing two letters triggers the suggestion filter, which publishes on its own time. So
        // this polls with real sleeps for up to 5 s, idling the looper each time, until exactly
        // one suggestion equals the set.
        android.widget.AutoCompleteTextView field = dialog.findViewById(R.id.waypointSetName);
        field.setText(set.substring(0, 2));
        ListAdapter sets = field.getAdapter();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (sets.getCount() == 1 && set.equals(sets.getItem(0))) {
                return true;
            }
        }
        return false;
    }

    private void fix(double lat, double lon, float accuracy) {
        // A second of looper time passes before each reading. The location carries the current
        // wall-clock and elapsed-realtime times, then goes to every registered listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Each row of the waypoint list as "name|set|latitude|longitude". */
    private static List<String> rows(ActivityController<?> list) {
        // getView with no recycled view builds every row, including rows that would be off screen.
        ListView view = list.get().findViewById(R.id.myListView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(text(row, R.id.name) + "|" + text(row, R.id.set) + "|" + text(row, R.id.text1) + "|" + text(row, R.id.text2));
        }
        return rows;
    }

    /**
     * The name is the text before the first '|' of each row.
     */
    private static List<String> names(ActivityController<?> list) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(list)) {
            names.add(row.substring(0, row.indexOf('|')));
        }
        return names;
    }

    /**
     * Reads a TextView's text through the activity's decor view; the id must name a TextView.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a string resource through the application.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Every waypoint gets the name "x"; the expected rows show the list uses the desc text as the
     * name.
     */
    private static String wpt(double lat, double lon, String desc) {
        return "<wpt lat=\"" + lat + "\" lon=\"" + lon + "\"><name>x</name><desc>" + desc + "</desc></wpt>";
    }

    /**
     * Writes the text to the file, replacing any earlier content.
     */
    private static void write(File f, String content) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(content);
        }
    }

    /**
     * Twenty milliseconds of main-looper time, enough to run posted work without starting long
     * animations.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
