/*
 * Drives the race list as a user reaches it: each step opens the tools screen, clicks its races
 * button and builds the list from the intent that click started. Row actions go through the row's
 * popup, and the test checks the race manager's current race and the database afterwards. Copy and
 * edit finish the list, so the test opens a new list before the next action. The other tests check
 * how default race names are numbered and that the loading animation starts only once the main
 * looper runs.
 */
package com.zensaro.client.android.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.SelectRaceArrayAdaptor;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.service.RaceSharingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.time.Duration;

/** The race list, opened from the tools screen: create, then each row's popup actions. */
@RunWith(RobolectricTestRunner.class)
public class RaceListTest extends EditRaceTestSupport {

    /**
     * One race is followed through create, display, copy, edit, share and delete, so later steps
     * depend on the state the earlier ones left.
     */
    @Test
    public void raceListCreatesEditsCopiesSharesAndDeletesRaces() throws Exception {
        SelectRaceActivity list = openList();
        // With no saved race the location spinner shows; once a race exists it is gone, as checked
        // after reopening.
        assertEquals(View.VISIBLE, list.findViewById(R.id.location_spinner).getVisibility());
        list.findViewById(R.id.button_create_new_race).performClick();
        assertEquals(EditRaceTabbedActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Create sets a new current race with the next default name before it starts the editor.
        AndroidRace race = app.getRaceManager().getCurrentRace();
        assertEquals("Race 1", race.getName());
        // A single mark makes the row's leg count read "1" below.
        app.getRaceManager().addMark(waypoint("Alpha", 50.0, -1.0), "p", 'M');

        list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.location_spinner).getVisibility());
        View row = row(list, race.getUuid());
        assertEquals("Race 1", text(row, R.id.name));
        // Date and time are formatted with the default locale's formats, so the expected text
        // follows whatever locale the test runs in.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(race.getStartTime().getTime()),
                text(row, R.id.race_date));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(race.getStartTime().getTime()),
                text(row, R.id.race_time));
        assertEquals(list.getString(R.string.text__race_not_started), text(row, R.id.race_status));
        assertEquals("1", text(row, R.id.leg_count));

        // Copy makes the copy the current race with " copy 1" appended to the name, finishes the
        // list with RESULT_OK and copies the marks with their waypoints.
        popup(list, race.getUuid(), R.id.copy);
        AndroidRace copy = app.getRaceManager().getCurrentRace();
        assertEquals("Race 1 copy 1", copy.getName());
        assertFinishedOk(list);
        assertEquals("Alpha", app.getDB().fetchRace(copy.getUuid()).getMarkList().get(0).getWaypoint().getName());

        list = openList();
        popup(list, race.getUuid(), R.id.edit);
        assertEquals(race.getUuid(), app.getRaceManager().getCurrentRace().getUuid());
        assertFinishedOk(list);

        list = openList();
        // Clearing first makes getNextStartedService return the service the share button started
        // and not one started while the list was opening.
        shadowOf(list).clearStartedServices();
        popup(list, copy.getUuid(), R.id.share);
        Intent share = shadowOf(list).getNextStartedService();
        assertEquals(RaceSharingService.class.getName(), share.getComponent().getClassName());
        // The sharing service receives the race to send as a UUID string in the "RACE_UUID" extra.
        assertEquals(copy.getUuid(), share.getStringExtra("RACE_UUID"));

        popup(list, copy.getUuid(), R.id.delete);
        // Delete asks for confirmation first; the positive button removes the race and its marks,
        // and the list reloads with only the first race.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(app.getDB().fetchRace(copy.getUuid()));
        Cursor marks = app.getDB().fetchRaceMarksAsCursor(copy.getUuid());
        assertEquals(0, marks.getCount());
        // The cursor is closed so the database is not left holding it.
        marks.close();
        assertEquals(1, races(list).getAdapter().getCount());
    }

    /**
     * Numbering has to use the highest number, not the last-sorted name.
     */
    @Test
    public void aNewRaceIsNumberedAfterTheHighestDefaultName() throws Exception {
        // Compared as text, "Race 9" sorts after "Race 10", so that would give "Race 10" again;
        // the expected "Race 11" means the number after "Race " is compared as a number.
        for (String name : new String[] {"Race 9", "Race 10"}) {
            app.getRaceManager().setRace(AndroidRace.create(name));
            // The save runs in the background, so settle waits until both races are stored before
            // the list loads them.
            app.getRaceManager().persistRace();
            settle();
        }
        openList().findViewById(R.id.button_create_new_race).performClick();
        assertEquals("Race 11", app.getRaceManager().getCurrentRace().getName());
    }

    /**
     * Checks that the animation start is posted to the main looper.
     */
    @Test
    public void theSpinnerIsStartedOnTheMainThread() throws Exception {
        SelectRaceActivity list = Robolectric.buildActivity(SelectRaceActivity.class).setup().get();
        AnimationDrawable spinner = (AnimationDrawable) list.findViewById(R.id.rotating_loader_image).getBackground();
        // A real sleep on the test thread while the main looper is paused: the animation must
        // still be stopped, so nothing started it off that looper.
        Thread.sleep(300);
        assertFalse(spinner.isRunning());
        // 100 ms of looper time runs the posted start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(spinner.isRunning());
    }

    /**
     * Building the list from the intent the tools button started keeps any extras that screen
     * sets.
     */
    private SelectRaceActivity openList() throws Exception {
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        tools.findViewById(R.id.button_tools_races).performClick();
        SelectRaceActivity list = Robolectric.buildActivity(SelectRaceActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup().get();
        settle();
        return list;
    }

    private static ListView races(Activity list) {
        return list.findViewById(R.id.listview_select_race);
    }

    /**
     * Finds the adaptor position whose UUID matches by linear search; the race must be present.
     */
    private static View row(Activity list, String uuid) {
        ListView races = races(list);
        SelectRaceArrayAdaptor adaptor = (SelectRaceArrayAdaptor) races.getAdapter();
        int position = 0;
        while (!adaptor.getUUID(position).equals(uuid)) {
            position++;
        }
        // Lays out the list so its rows exist. The position works as a child index only while the
        // first row is the first visible one, as it is for these short lists.
        layout(races);
        return races.getChildAt(position);
    }

    private static void popup(Activity list, String uuid, int button) throws Exception {
        View row = row(list, uuid);
        // An item click on the row opens its popup of actions; clickPopup then presses one of them
        // and settles.
        races(list).performItemClick(row, races(list).getPositionForView(row), 0);
        clickPopup(button);
    }

    /**
     * Copy and edit both end the list this way, handing RESULT_OK to the screen that opened it.
     */
    private static void assertFinishedOk(Activity list) {
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
