/*
 * Walks from the tools screen to the about dialog, using the intent the tools button started. It
 * then checks the version line, and that the contact link opens a chooser around an email send
 * intent with a fixed recipient and subject and a body holding the version and a device line.
 */
package com.zensaro.client.android.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zensaro.client.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutShowsVersionAndContactOpensEmailChooser() {
        Activity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        tools.findViewById(R.id.button_tools_about).performClick();
        // The about dialog is built from the intent the button started, as the system would start
        // it.
        Intent open = shadowOf(tools).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutScreenDialogActivity.class, open).setup().get();

        assertEquals("Version 1.0 (release)",
                ((TextView) about.findViewById(R.id.about_screen_version_info)).getText().toString());

        about.findViewById(R.id.about_screen_contact_link).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"feedback@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Zensaro Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // Only the version and the device label are checked; the text after the label depends on
        // the runtime.
        assertTrue(body, body.contains("Zensaro Version: 1.0 (release)\nDevice: "));
    }
}
