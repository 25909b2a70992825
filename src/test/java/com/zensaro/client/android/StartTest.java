/*
 * Drives the app from its manifest launch intent through every screen a click can reach, printing
 * each screen's visible texts and saving a 480 by 800 PNG of it under target/screens. open is the
 * core step: it drops the clicked activity's pending started intent, clicks a view, builds the
 * activity the new intent names and renders it with show. Every screen open builds is kept in
 * SHOWN until leaveScreens pauses them after the test. Native graphics mode is needed so that draw
 * paints real pixels into the bitmap.
 */
package com.zensaro.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensaro.client.android.application.EditPreferences;
import com.zensaro.client.android.viewcontroller.AboutScreenDialogActivity;
import com.zensaro.client.android.viewcontroller.EditRaceTabbedActivity;
import com.zensaro.client.android.viewcontroller.EditWaypointsActivity;
import com.zensaro.client.android.viewcontroller.RaceViewActivity;
import com.zensaro.client.android.viewcontroller.SelectRaceActivity;
import com.zensaro.client.android.viewcontroller.ToolsActivity;
import com.zensaro.client.android.wizard.firstrun.FirstRunWizardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the manifest's launcher with the real Application, prints the texts it shows and writes
 * a PNG of it (README's start command runs this class alone); then opens every screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /**
     * Controllers of the screens open has built, kept so leaveScreens can pause them; the list is
     * static and is cleared after each test, so nothing carries over.
     */
    private static final List<ActivityController<? extends Activity>> SHOWN = new ArrayList<>();

    /** Pauses the screens once all are shown, so that race mode's poll stops before the next test. */
    @After
    public void leaveScreens() {
        SHOWN.forEach(ActivityController::pause);
        SHOWN.clear();
    }

    @Test
    public void launcherReachesEveryScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager and not from a named class, so
        // whichever activity the manifest marks as launcher is the one started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs the work the launcher posted during setup, so everything it started is recorded
        // before its intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        show(launcher, "launcher");
        // A fresh install opens the first-run wizard over the launcher.
        assertEquals(FirstRunWizardActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());

        // Each open call first drops the launcher's pending intent, so these three checks never
        // read each other's starts.
        assertEquals(RaceViewActivity.class, open(launcher, R.id.button_start_racing));
        assertEquals(EditRaceTabbedActivity.class, open(launcher, R.id.button_main_edit_race));
        assertEquals(ToolsActivity.class, open(launcher, R.id.menu_item_tools));

        // The tools screen is built here because open returns only a class; its buttons lead to
        // the remaining screens.
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(SelectRaceActivity.class, open(tools, R.id.button_tools_races));
        assertEquals(EditWaypointsActivity.class, open(tools, R.id.button_tools_waypoints));
        assertEquals(EditPreferences.class, open(tools, R.id.button_tools_setttings));
        assertEquals(FirstRunWizardActivity.class, open(tools, R.id.button_tools_wizard));
        assertEquals(AboutScreenDialogActivity.class, open(tools, R.id.button_tools_about));
        // The rate button opens a dialog and not a screen, so it is checked through the latest
        // dialog rather than through open.
        tools.findViewById(R.id.button_tools_rate).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    /** Clicks a view, then starts the screen it asked for and returns that screen's class. */
    private static Class<?> open(Activity from, int viewId) throws Exception {
        // Discards the next pending intent left by setup or an earlier click, so the one read
        // after this click is the click's own; if the click starts nothing, started is null and
        // reading its component throws.
        nextStarted(from);
        from.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextStarted(from);
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // setup creates, starts and resumes the screen with the intent the click built, so it sees
        // the same extras it would in the app.
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        show(shown.get(), screen.getSimpleName());
        SHOWN.add(shown);
        return screen;
    }

    private static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Prints the activity's texts, then measures and lays out its decor view at exactly 480 by 800
     * pixels and draws it into an ARGB bitmap saved as name.png. The explicit measure and layout
     * give the view a size before it is drawn.
     */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first, printing every TextView with text, buttons included. A view
     * that is not VISIBLE is skipped along with all its children, so hidden and gone parts of a
     * screen print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
