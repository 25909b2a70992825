/*
 * Runs race mode end to end on a course built by the statically imported course helpers. The test
 * feeds positions and checks the info values and their units, walks the three screens and saves a
 * rendered picture of each, and inspects the map overlays and a mark's balloon. It also sets a leg
 * by long press and uses the options menu. Native graphics mode makes the drawn pixels real, so
 * the pictures can be checked by colour. The rv field holds the activity for the helpers, and
 * leave() runs after every test so the next one starts outside race mode.
 */
package com.zensaro.client.android.viewcontroller;

import static com.zensaro.client.android.RaceCourse.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.map.BalloonOverlayView;
import com.zensaro.client.android.map.MyItemizedOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Race mode from the launcher: info values, units, screens, map, drawer, menu, long press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceViewModeTest {

    /**
     * Set by the test as soon as race mode starts; text and assertIndicator read views from it.
     */
    private RaceViewActivity rv;

    /**
     * Reads a TextView in the race activity as a String; the id must name a TextView.
     */
    private String text(int id) {
        return ((TextView) rv.findViewById(id)).getText().toString();
    }

    @After
    public void leave() {
        leaveRaceMode();
    }

    /**
     * Each step depends on the screen, units and leg the previous step left.
     */
    @Test
    public void raceModeFromTheLauncher() throws Exception {
        RaceManager rm = build();
        rv = startRaceMode();
        assertTrue(app().isRacing());

        // No fix yet: empty values, the start leg named.
        await("empty info", () -> text(R.id.infoDTM).equals("-.--") && text(R.id.markName).equals("Start"));
        // The drawer shows the same leg name, and its button shows "S" for the start leg.
        assertEquals("Start", text(R.id.race_drawer_markName));
        assertEquals("S", text(R.id.race_info_drawer_button));

        // A fix south of the start line: values towards the line's middle, in the default units.
        fix(49.995, -1.0, 2.5f, 0f);
        // Expected distance from the position to 50.0, -1.0, due north, so the bearing reads 0°;
        // 0.005° of latitude is about 556 m.
        double[] hand = distanceAndBearing(49.995, -1.0, 50.0, -1.0);
        await("info from the fix", () -> !text(R.id.infoDTM).equals("-.--"));
        // Allows 1% between the shown distance and the one computed here.
        assertEquals(hand[0], Double.parseDouble(text(R.id.infoDTM)), hand[0] * 0.01);
        assertEquals("DTM (m)", text(R.id.infoDTMunit));
        assertEquals("0\u00b0", text(R.id.infoBTM));
        assertEquals("BTM (T)", text(R.id.infoBTMunit));
        // 2.5 m/s times 3600 / 1852 gives 4.86 knots, shown with one decimal as "4.9".
        assertEquals("4.9", text(R.id.infoSOG));
        assertEquals("SOG (kn)", text(R.id.infoSOGunit));
        assertEquals("0\u00b0", text(R.id.infoCOG));
        // The course points straight at the mark, so the velocity made good equals the speed over
        // ground.
        assertEquals("4.9", text(R.id.infoVMG));
        // Time to the mark is distance / speed in seconds. About 556 m / 2.5 m/s = 222 s gives
        // "00:03:42", so the expected text assumes 180 to 239 seconds.
        assertEquals(String.format("00:03:%02d", (int) (hand[0] / 2.5) - 180), text(R.id.infoTTM));
        // The marks screen and the map repeat the info screen's distance text.
        assertEquals(text(R.id.infoDTM), text(R.id.markAdistance));
        assertEquals(text(R.id.infoDTM), text(R.id.mapMarkAdistance));

        // Units chosen in the settings show at once.
        app().getRacePreferences().savePreference("small_distance_unit", "yards");
        // Saved preferences take effect without restarting race mode; await waits for the unit
        // label to change.
        app().getRacePreferences().savePreference("speed_unit", "kmh");
        await("yards", () -> text(R.id.infoDTMunit).equals("DTM (yd)"));
        // One yard is 0.9144 m, so the value grows by about 9%; the tolerance is 1.2% of the
        // distance in metres.
        assertEquals(hand[0] / 0.9144, Double.parseDouble(text(R.id.infoDTM)), hand[0] * 0.012);
        // 2.5 m/s times 3.6 gives 9.0 km/h.
        assertEquals("9.0", text(R.id.infoSOG));
        assertEquals("SOG (km/h)", text(R.id.infoSOGunit));

        // Info screen first, then the drawer's next button to the map, the popup's right to marks.
        assertIndicator(R.id.buttonLeftScroll);
        // Each colour listed must cover more than 20 pixels of the drawn info screen.
        shot("race_view_info", 0xFF000000);
        SlidingDrawer drawer = rv.findViewById(R.id.slidingDrawer1);
        // In the default long-press mode a long click opens the drawer; two seconds of looper time
        // let its animation finish.
        rv.findViewById(R.id.race_info_drawer_button).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(drawer.isOpened());
        // This drawer button moves to the map screen, whose indicator is the right-most one.
        rv.findViewById(R.id.button_menu_item6).performClick();
        assertIndicator(R.id.buttonRightRightScroll);
        shot("race_view_map", 0xFFFF0000, 0xFF000000, 0xFFE5862D);
        // The indicator opens a popup whose "right" button moves one screen further. From the map
        // that wraps to the marks screen, which uses the left-most indicator, and the drawer
        // closes.
        rv.findViewById(R.id.buttonRightRightScroll).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.right).performClick();
        assertFalse(popup.isShowing());
        assertIndicator(R.id.buttonLeftLeftScroll);
        shot("race_view_marks", 0xFFFFF2A0, 0xFFE8E8E8);
        assertFalse(drawer.isOpened());

        // The map: course line through start, marks and finish; red lines; an icon per mark end.
        MapView map = rv.findViewById(R.id.mapview);
        // Overlay 0 holds five points: the start, three marks and the finish; overlay 1 holds the
        // two ends of one line.
        assertEquals(5, ((PathOverlay) map.getOverlays().get(0)).getNumberOfPoints());
        assertEquals(2, ((PathOverlay) map.getOverlays().get(1)).getNumberOfPoints());
        MyItemizedOverlay icons = (MyItemizedOverlay) map.getOverlays().get(4);
        // Seven icons: three marks plus two ends each for the start and finish lines.
        assertEquals(7, icons.size());
        // Tapping the first icon adds a balloon as the map's last child; its texts are read depth
        // first.
        rv.onItemSingleTapUp(0, icons.getItem(0));
        BalloonOverlayView<?> balloon = (BalloonOverlayView<?>) map.getChildAt(map.getChildCount() - 1);
        assertEquals(Arrays.asList("North", "1", "Round to port"),
                texts(balloon.findViewById(R.id.balloon_inner_layout), new ArrayList<String>()));

        // Long press on the second mark's row makes it the current leg.
        ListView list = rv.findViewById(R.id.listview_new_course_waypoints);
        // Row 4 is the second mark, after the start title, start line, marks title and first mark,
        // so the leg becomes 2 and the drawer button shows it.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(4), 4, 4));
        assertEquals(2, rm.getCurrentLeg());
        assertEquals("2", text(R.id.race_info_drawer_button));

        // Menu: another race and back rebuilds the overlays; GPS info; stop racing.
        shadowOf(rv).clickMenuItem(R.id.menu_item_select_another_race);
        // Selecting another race starts the race list for a result; answering with RESULT_OK and
        // no data rebuilds the map, which still has exactly five overlays.
        Intent select = shadowOf(rv).getNextStartedActivityForResult().intent;
        assertEquals(SelectRaceActivity.class.getName(), select.getComponent().getClassName());
        shadowOf(rv).receiveResult(select, Activity.RESULT_OK, null);
        assertEquals(5, map.getOverlays().size());
        shadowOf(rv).clickMenuItem(R.id.menu_item_toggle_gps_info);
        assertEquals(View.VISIBLE, rv.findViewById(R.id.gpsStatusText).getVisibility());
        // The GPS info text includes the latest position's coordinates.
        assertTrue(text(R.id.gpsStatusText).contains("\nLat: 49.995\nLon: -1.0\n"));
        // The zoom is set before stopping so onPause stores 12 in the app's preferences under the
        // zoom key.
        map.getController().setZoom(12);
        shadowOf(rv).clickMenuItem(R.id.menu_item_stop_racing);
        assertTrue(rv.isFinishing());
        assertFalse(app().isRacing());
        rv.onPause();
        assertEquals(12, rv.getSharedPreferences(rv.getString(R.string.prefs_name), 0).getInt(rv.getString(R.string.prefs_zoomlevel), 0));
    }

    /**
     * Exactly one of the three screen indicators uses the selected drawable. Each one is
     * identified by the resource it was created from.
     */
    private void assertIndicator(int selected) {
        for (int id : new int[] {R.id.buttonLeftLeftScroll, R.id.buttonLeftScroll, R.id.buttonRightRightScroll}) {
            int res = shadowOf(((ImageView) rv.findViewById(id)).getDrawable()).getCreatedFromResId();
            assertEquals(id == selected ? R.drawable.icon_screen_indicator_selected : R.drawable.icon_screen_indicator_unselected, res);
        }
    }

    /**
     * Collects the text of every TextView under v, depth first, into the given list and returns
     * that list.
     */
    private static List<String> texts(View v, List<String> into) {
        if (v instanceof TextView) {
            into.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    /** Draws the screen to target/screens/NAME.png and checks pixels of each colour show. */
    private void shot(String name, int... colours) throws Exception {
        // Two seconds of looper time let animations and pending updates finish first. The decor
        // view is then laid out at a fixed 480 x 800, so every picture has the same size whatever
        // the emulated screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = rv.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The PNG goes under target/screens, and the directory is created if needed. Each colour
        // is then counted by exact ARGB match over the whole bitmap, and more than 20 matches are
        // required.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int colour : colours) {
            int count = 0;
            for (int y = 0; y < 800; y++) {
                for (int x = 0; x < 480; x++) {
                    count += bitmap.getPixel(x, y) == colour ? 1 : 0;
                }
            }
            assertTrue(name + " shows " + Integer.toHexString(colour) + ": " + count, count > 20);
        }
    }
}
