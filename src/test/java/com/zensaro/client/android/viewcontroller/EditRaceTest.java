/*
 * Builds a course in the race editor, opened from the main screen. Waypoints are created first,
 * then the start ends, three marks and the finish ends are picked through search pickers. Marks
 * are reordered by dragging, in the marks tab and in the course list, then edited, replaced and
 * deleted, and a start end is re-rounded. Name and start time are set, racing is started and the
 * editor is torn down. The saved race is then checked in the database, in a reopened editor and in
 * the race list. Helpers drive the lists with touch events at row centres and read each row's text
 * back.
 */
package com.zensaro.client.android.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zensaro.client.android.R;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

/** The race editor, opened from the launcher on the current race. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class EditRaceTest extends EditRaceTestSupport {

    /**
     * The tall screen qualifier lets all eleven course rows be laid out at once, which matters
     * because rows reads only laid-out children.
     */
    @Test
    public void courseIsBuiltEditedAndSavedFromTheEditor() throws Exception {
        settle();
        // Eight waypoints; the last three are used only to replace a mark and for the finish ends.
        String[] names = {"Pin", "Committee", "North", "East", "South", "Buoy", "Green", "Red"};
        double[][] at = {{50.0, -1.002}, {50.0, -0.998}, {50.015, -1.0}, {50.01, -0.99}, {50.005, -0.99},
                {50.012, -0.995}, {50.02, -0.992}, {50.02, -0.988}};
        for (int i = 0; i < names.length; i++) {
            waypoint(names[i], at[i][0], at[i][1]);
        }
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_main_edit_race).performClick();
        // The editor is built from the intent the main screen's edit button started.
        ActivityController<EditRaceTabbedActivity> controller = Robolectric.buildActivity(
                EditRaceTabbedActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        EditRaceTabbedActivity editor = controller.get();
        String uuid = app.getRaceManager().getCurrentRace().getUuid();

        pick(editor, 1, SelectStartLineWaypointsActivity.class, "Pin");
        pick(editor, 2, SelectStartLineWaypointsActivity.class, "Committee");
        for (String mark : new String[] {"North", "East", "South"}) {
            // The add row moves down with each mark added, so its index is looked up each time.
            pick(editor, rows(editor).indexOf("Add marks"), SelectDifferentWaypointActivity.class, mark);
            // East gets rounding item 1 and the others item 0; East's rounding shows up below as
            // Buoy's.
            answer(editor, EditRacePopupRoundingDialogActivity.class, choose(mark.equals("East") ? 1 : 0));
        }
        // With three marks in, the finish ends sit at rows 9 and 10.
        pick(editor, 9, SelectDifferentWaypointActivity.class, "Green");
        pick(editor, 10, SelectDifferentWaypointActivity.class, "Red");
        assertEquals(Arrays.asList("Start line", "Pin", "Committee", "Race marks", "1 North", "2 East", "3 South",
                "Add marks", "Finish line", "Green", "Red"), rows(editor));

        // The marks tab reorders by a long press and a drag: North goes last.
        editor.findViewById(R.id.radio2).performClick();
        settle();
        ListView marks = editor.findViewById(R.id.listview_new_course_waypoints);
        layout(marks);
        // Presses on the first mark and holds for a second, longer than the long-press timeout,
        // then drags to the third row and lifts.
        touch(marks, MotionEvent.ACTION_DOWN, marks.getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(marks, MotionEvent.ACTION_MOVE, marks.getChildAt(2));
        touch(marks, MotionEvent.ACTION_UP, marks.getChildAt(2));
        editor.findViewById(R.id.radio1).performClick();
        settle();
        assertEquals(Arrays.asList("1 East", "2 South", "3 North"), rows(editor).subList(4, 7));

        // After the reorder, row 5 is South, and its rounding becomes item 3.
        popup(editor, 5, R.id.edit);
        answer(editor, EditRacePopupWhichEditDialogActivity.class, choose(0));
        answer(editor, EditRacePopupRoundingDialogActivity.class, choose(3));
        // Row 4, East, has its waypoint swapped for Buoy and keeps its rounding.
        popup(editor, 4, R.id.edit);
        answer(editor, EditRacePopupWhichEditDialogActivity.class, choose(1));
        answer(editor, SelectDifferentWaypointActivity.class, search("Buoy"));
        // Puts North in move mode: its popup button is hidden while it is dragged by its icon to
        // row 4.
        popup(editor, 6, R.id.move);
        ListView course = editor.findViewById(R.id.listview_edit_race_start_waypoints);
        layout(course);
        assertEquals(View.GONE, course.getChildAt(6).findViewById(R.id.popup_menu_button).getVisibility());
        touch(course, MotionEvent.ACTION_DOWN, course.getChildAt(6).findViewById(R.id.icon));
        touch(course, MotionEvent.ACTION_MOVE, course.getChildAt(4));
        touch(course, MotionEvent.ACTION_UP, course.getChildAt(4));
        settle();
        assertEquals(Arrays.asList("1 North", "2 Buoy", "3 South"), rows(editor).subList(4, 7));
        assertTrue(course.getChildAt(4).findViewById(R.id.popup_menu_button).isShown());
        // Deletes North, leaving Buoy and South.
        popup(editor, 4, R.id.delete);
        // A start end re-rounded to the line's other end changes places with the end there.
        popup(editor, 1, R.id.edit);
        answer(editor, EditRacePopupWhichEditDialogActivity.class, choose(0));
        // Line rounding item 1 puts Pin at the line's other end, so Committee moves up to row 1.
        answer(editor, EditRacePopupLineRoundingDialogActivity.class, choose(1));
        assertEquals(Arrays.asList("Committee", "Pin", "Race marks", "1 Buoy"), rows(editor).subList(1, 5));

        ((EditText) editor.findViewById(R.id.text_edit_race_name)).setText("Autumn 3");
        editor.findViewById(R.id.button_edit_race_edit_time).performClick();
        answer(editor, EditRacePopupDateTimeDialogActivity.class, dialog -> {
            ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2031, Calendar.JUNE, 14);
            ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentHour(10);
            ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentMinute(30);
            dialog.findViewById(R.id.button_edit_race_date_time_popup_done).performClick();
        });
        // Calendar.getInstance keeps the current milliseconds after set, so the saved time is
        // compared in whole minutes below.
        Calendar start = Calendar.getInstance();
        start.set(2031, Calendar.JUNE, 14, 10, 30, 0);
        // The expected text is formatted in the default locale, the same way the editor must show
        // it.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(start.getTime()), text(editor, R.id.text_edit_race_date));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(start.getTime()), text(editor, R.id.text_edit_race_time));
        editor.findViewById(R.id.button_start_racing).performClick();
        assertEquals(RaceViewActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // Rows are read before the editor is destroyed, for comparison with the reopened editor.
        List<String> shown = rows(editor);
        // The race is read back only after the editor's lifecycle ends and pending work settles.
        controller.pause().stop().destroy();
        settle();

        AndroidRace saved = app.getDB().fetchRace(uuid);
        assertEquals("Autumn 3", saved.getName());
        assertEquals(start.getTimeInMillis() / 60000, saved.getStartTime().getTimeInMillis() / 60000);
        List<String> roundings = new ArrayList<>();
        for (AndroidMark m : saved.getMarkList()) {
            roundings.add(m + " " + m.getRounding());
        }
        // Each mark's string is followed by its rounding; deleting North left two marks.
        assertEquals(Arrays.asList("Buoy s", "South sl"), roundings);
        app.getRaceManager().setRace(saved);
        // Built with no intent, the editor opens the race manager's current race, which has just
        // been set to the saved one.
        EditRaceTabbedActivity reopened = Robolectric.buildActivity(EditRaceTabbedActivity.class).setup().get();
        assertEquals(shown, rows(reopened));
        assertEquals("Autumn 3", text(reopened, R.id.text_edit_race_name));
        Activity list = Robolectric.buildActivity(SelectRaceActivity.class).setup().get();
        settle();
        ListView races = list.findViewById(R.id.listview_select_race);
        // The first row view is built straight from the adapter, without laying the list out.
        View row = races.getAdapter().getView(0, null, races);
        assertEquals("Autumn 3, 6 legs", text(row, R.id.name) + ", " + text(row, R.id.leg_count) + " legs");
    }

    /**
     * Taps the given course row and answers the picker it opens by searching for the name.
     */
    private static void pick(Activity editor, int row, Class<? extends Activity> picker, String name) throws Exception {
        ListView course = editor.findViewById(R.id.listview_edit_race_start_waypoints);
        layout(course);
        tap(course, course.getChildAt(row));
        answer(editor, picker, search(name));
    }

    /** Types the name into the picker's search field and picks the one waypoint left. */
    private static Consumer<Activity> search(String name) {
        return picker -> {
            ((EditText) picker.findViewById(R.id.edit_view_header_search)).setText(name);
            ListView list = picker.findViewById(R.id.myListView);
            try {
                long end = System.currentTimeMillis() + 5000;
                // The filter may not have been applied yet, so the list is polled every 20 ms,
                // settling between polls, for up to 5 s; the assertion after it reports a filter
                // that never narrowed to one.
                while (list.getAdapter().getCount() != 1 && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    settle();
                }
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown as assertion
                // failures.
                throw new AssertionError(e);
            }
            assertEquals(1, list.getAdapter().getCount());
            // Clicks position 0 with its own item id, as a row tap would.
            list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        };
    }

    private static Consumer<Activity> choose(int item) {
        // Every rounding and edit-choice dialog uses the same list id, and the item id passed is
        // always 0.
        return dialog -> ((ListView) dialog.findViewById(R.id.listview_edit_race_roundings)).performItemClick(null, item, 0);
    }

    private static void popup(Activity editor, int row, int button) throws Exception {
        ListView course = editor.findViewById(R.id.listview_edit_race_start_waypoints);
        layout(course);
        // Tapping the row opens its popup menu; the button with the given id is then clicked
        // there.
        tap(course, course.getChildAt(row));
        clickPopup(button);
    }

    /** A finger's tap on the row: down, up, and the wait for the list to act on it. */
    private static void tap(ListView list, View row) throws Exception {
        touch(list, MotionEvent.ACTION_DOWN, row);
        touch(list, MotionEvent.ACTION_UP, row);
        // Advancing the main looper by a second lets a click posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Sends a touch to the middle of the view, in the list's coordinates. */
    private static void touch(ListView list, int action, View at) {
        // Window positions are subtracted so the event lands at the view's centre in the list's
        // own coordinates: a list at y 100 and a 60-pixel row at y 250 give y 150 + 30 = 180.
        int[] l = new int[2], v = new int[2];
        list.getLocationInWindow(l);
        at.getLocationInWindow(v);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v[0] - l[0] + at.getWidth() / 2f,
                v[1] - l[1] + at.getHeight() / 2f, 0));
    }

    /** Each row of the course list: its mark number and name, line end name, or heading. */
    private static List<String> rows(Activity editor) {
        ListView course = editor.findViewById(R.id.listview_edit_race_start_waypoints);
        layout(course);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < course.getChildCount(); i++) {
            View row = course.getChildAt(i);
            // Mark rows give their number and name, such as "1 North"; heading rows give their
            // heading, and other rows their blurb.
            View mark = row.findViewById(R.id.mark_name);
            rows.add(mark != null ? text(row, R.id.mark_number) + " " + text(row, R.id.mark_name)
                    : row.findViewById(R.id.heading1) != null ? text(row, R.id.heading1) : text(row, R.id.blurb));
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        // Reads through the decor view so that one lookup serves both whole activities and single
        // row views.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
