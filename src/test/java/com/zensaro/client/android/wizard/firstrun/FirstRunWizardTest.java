/*
 * Drives the first-run wizard under Robolectric. On a fresh install MainActivity starts the
 * wizard. From page 0, Next leads to the licence page (page 1), where Next stays disabled until
 * the box is ticked. Page 2 can open the web waypoint search without leaving the wizard. On the
 * next page Next reads Finish, and pressing it opens EditRaceTabbedActivity, finishes the wizard
 * and saves acceptance, so a later launch starts nothing. Other tests show that the licence choice
 * is saved when leaving the page backwards and that the shown page survives recreation.
 * Preferences are read through the application.
 */
package com.zensaro.client.android.wizard.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.viewcontroller.CreateWaypointFromWebApiActivity;
import com.zensaro.client.android.viewcontroller.EditRaceTabbedActivity;
import com.zensaro.client.android.viewcontroller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstRunWizardTest {

    @Test
    public void freshInstallRunsWizardPastTickedLicenceIntoRaceEditorOnce() {
        // The first launch returns the intent that MainActivity started, which must target the
        // wizard.
        Intent wizardIntent = startLauncher();
        assertEquals(FirstRunWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(FirstRunWizardActivity.class, wizardIntent).setup().get();
        Button next = wizard.findViewById(R.id.button_right);

        next.performClick();
        assertEquals(1, page(wizard));
        assertFalse("licence unticked", next.isEnabled());
        wizard.findViewById(R.id.eula_checkbox).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals(2, page(wizard));
        wizard.findViewById(R.id.button__web_search_for_waypoints).performClick();
        // The search is launched from page 2 while the wizard stays open, so Next can still go on.
        assertEquals(CreateWaypointFromWebApiActivity.class.getName(), started(wizard));
        next.performClick();
        assertEquals("Finish", next.getText().toString());
        next.performClick();
        assertEquals(EditRaceTabbedActivity.class.getName(), started(wizard));
        assertTrue(wizard.isFinishing());
        assertTrue(prefs().hasAcceptedEula());

        // After Finish the launcher starts no activity, so null is expected.
        assertNull("second start stays on the launcher", startLauncher());
    }

    @Test
    public void licenceChoiceIsSavedWhenLeavingBackwards() {
        Activity wizard = Robolectric.buildActivity(FirstRunWizardActivity.class).setup().get();
        Button prev = wizard.findViewById(R.id.button_left);
        Button next = wizard.findViewById(R.id.button_right);
        CheckBox box = wizard.findViewById(R.id.eula_checkbox);
        next.performClick();
        box.performClick();
        // Going back from page 1 saves the ticked box. Page 0 hides the back button.
        prev.performClick();
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertTrue(prefs().hasAcceptedEula());
        next.performClick();
        assertTrue(box.isChecked());
        assertTrue(next.isEnabled());
        box.performClick();
        // Unticking and leaving again saves false, and going back does not complete the first run.
        prev.performClick();
        assertFalse(prefs().hasAcceptedEula());
        assertFalse(prefs().isFirstRunCompleted());
    }

    @Test
    public void shownPageSurvivesRecreation() {
        ActivityController<FirstRunWizardActivity> controller = Robolectric.buildActivity(FirstRunWizardActivity.class).setup();
        controller.get().findViewById(R.id.button_right).performClick();
        controller.get().findViewById(R.id.eula_checkbox).performClick();
        controller.get().findViewById(R.id.button_right).performClick();
        // After recreation the wizard shows page 2 again. Going back finds the tick restored, so
        // Next is enabled.
        controller.recreate();
        Activity wizard = controller.get();
        assertEquals(2, page(wizard));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.button_left).getVisibility());
        wizard.findViewById(R.id.button_left).performClick();
        assertEquals(1, page(wizard));
        assertTrue(wizard.findViewById(R.id.button_right).isEnabled());
    }

    private static Intent startLauncher() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity may post the wizard start, so the looper is idled before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static int page(Activity wizard) {
        // The index of the flipper's displayed child is used as the page number.
        return ((ViewFlipper) wizard.findViewById(R.id.safeViewFlipper)).getDisplayedChild();
    }

    private static String started(Activity from) {
        // This consumes the next started intent, so each call checks a different start.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static com.zensaro.client.android.application.RacePreferences prefs() {
        return ((RaceManagerApplication) RuntimeEnvironment.getApplication()).getRacePreferences();
    }
}
