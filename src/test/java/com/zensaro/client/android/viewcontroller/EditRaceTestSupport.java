/*
 * Helpers shared by the race screen tests: subclasses get the running application, store waypoints
 * in its database, lay out views so list rows exist, click popup buttons and answer screens
 * started for a result. Work queued on the main looper or on the AsyncTask serial executor does
 * not run by itself under Robolectric. So every helper that triggers work ends with settle(),
 * which drains the looper, then the background queue, then the looper again, before the caller
 * asserts.
 */
package com.zensaro.client.android.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.zensaro.client.android.application.RaceManagerApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Test helper for the race list and editor tests: waypoints, waiting for saves, popups, results. */
public abstract class EditRaceTestSupport {

    /**
     * Robolectric's application cast to the app's own class; the cast throws if the test manifest
     * names a different application class.
     */
    protected final RaceManagerApplication app = (RaceManagerApplication) RuntimeEnvironment.getApplication();

    /**
     * Stores a waypoint in the set "course" and returns the id the database gives it, which
     * callers pass straight to addMark as the mark's waypoint.
     */
    protected long waypoint(String name, double lat, double lon) throws Exception {
        return app.getDB().createWaypoint(name, "", lat, lon, "course", false);
    }

    /** Waits until the background tasks queued so far (the race saves) have run, then idles. */
    public static void settle() throws Exception {
        // Idling first lets main-thread work that queues background tasks run, so those tasks sit
        // ahead of the latch task below.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so the latch opens
        // only after every task queued before it has finished; a wait longer than 5 seconds fails
        // the test.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Idles again to deliver the results that finished background tasks posted back to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the view's window at the screen's size, as a window traversal does. */
    protected static void layout(View view) {
        View root = view.getRootView();
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        // Exact measure specs at the screen size make a ListView create its visible child rows;
        // without this pass getChildAt finds no rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
    }

    /**
     * Clicks the button with this id in the most recently shown popup window, then settles so any
     * save or reload the button started has completed.
     */
    protected static void clickPopup(int button) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(button).performClick();
        settle();
    }

    /** Opens the screen the activity started for a result, lets it act, and hands its result back. */
    protected static void answer(Activity from, Class<? extends Activity> expected, Consumer<Activity> act)
            throws Exception {
        // Takes the oldest pending startActivityForResult request of the calling screen and checks
        // that it targets the expected class.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(expected.getName(), request.intent.getComponent().getClassName());
        // Builds the target from the request's own intent, so the extras the caller set reach it.
        Activity screen = Robolectric.buildActivity(expected, request.intent).setup().get();
        act.accept(screen);
        Intent result = shadowOf(screen).getResultIntent();
        // Hands the screen's result code and intent back to the caller as the reply to that same
        // request, as the system would when the screen finishes.
        shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), result);
        settle();
    }
}
