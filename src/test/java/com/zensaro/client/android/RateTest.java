/*
 * Checks that the tools screen offers its rate button only after three finished races, and that
 * each of the rate dialog's buttons does what its label says. A race watcher service is registered
 * once, and each race is finished by feeding GPS fixes at a finish point. A fresh tools screen is
 * built after each step, so its button shows the state at that moment. The dialog's positive,
 * neutral and negative buttons are then pressed in turn through choose.
 */
package com.zensaro.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.service.RaceWatcherService;
import com.zensaro.client.android.viewcontroller.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /**
     * The running Robolectric application, cast to the app's own class; finishARace drives its
     * race manager and race location manager directly.
     */
    private final RaceManagerApplication app = (RaceManagerApplication) RuntimeEnvironment.getApplication();

    @Test
    public void rateButtonAppearsAfterThreeFinishesAndItsChoicesDoWhatTheySay() throws Exception {
        // Registers the watcher before the first finish, so every finish below happens while it
        // listens for race updates; the service is only created, never started.
        Robolectric.buildService(RaceWatcherService.class).create().get().registerForRaceUpdates();
        finishARace();
        finishARace();
        // Two finishes are too few, so a newly built tools screen still hides the button.
        assertEquals(View.GONE, rateButton(tools()).getVisibility());
        finishARace();
        // This screen is kept and not rebuilt, because the store intent started by the positive
        // choice is recorded on it.
        Activity tools = tools();
        View rate = rateButton(tools);
        assertEquals(View.VISIBLE, rate.getVisibility());

        choose(rate, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(tools).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zensaro.client.android", store.getDataString());

        // The neutral choice starts nothing and leaves the button showing, so rating can be
        // offered again.
        choose(rate, AlertDialog.BUTTON_NEUTRAL);
        assertNull(shadowOf(tools).getNextStartedActivity());
        assertEquals(View.VISIBLE, rateButton(tools()).getVisibility());

        // The negative choice hides the button for good: a fourth finish does not bring it back.
        choose(rate, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, rateButton(tools()).getVisibility());
        finishARace();
        assertEquals(View.GONE, rateButton(tools()).getVisibility());
    }

    /** Sails a race whose only leg ends at a finish point, as race mode and its watcher do. */
    private void finishARace() throws Exception {
        AndroidRace race = AndroidRace.create("Finish");
        race.setFinishLinePort(AndroidMark.create(0, new AndroidWaypoint("F", "F", 50, -1), "pl", "F"));
        race.setCurrentLeg(1);
        app.getRaceManager().setRace(race);
        Location fix = new Location("gps");
        fix.setLatitude(50);
        fix.setLongitude(-1);
        fix.setAccuracy(5);
        app.getRaceLocationManager().onLocationChanged(fix);
        // The same fix is sent twice, with a mark-information request between them, in the order
        // race mode and its watcher produce them; idling the main looper then runs the work they
        // posted before the next check.
        app.getRaceManager().getMarkInformation(1);
        app.getRaceLocationManager().onLocationChanged(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity tools() {
        return Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    private static View rateButton(Activity tools) {
        return tools.findViewById(R.id.button_tools_rate);
    }

    /**
     * Opens the rate dialog from the button, presses one of its buttons (an AlertDialog constant
     * such as BUTTON_POSITIVE), runs what the press posted and requires the dialog to be closed
     * afterwards.
     */
    private static void choose(View rate, int which) {
        rate.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
