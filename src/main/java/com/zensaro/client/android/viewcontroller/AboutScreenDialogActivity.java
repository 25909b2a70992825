/*
 * Shows the about screen with the app's version and build status, and turns the contact link into
 * a feedback email. Both texts read the version name and the debug status resource from app,
 * supplied by ApplicationAwareActivity. Tapping the link builds a send intent with device and
 * Android details and lets the user pick the app that sends it.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensaro.client.android.R;

public class AboutScreenDialogActivity extends ApplicationAwareActivity {

	private TextView emailLink;
	private TextView versionInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen_activity);
		LinearLayout layout = (LinearLayout) findViewById(R.id.about_screen_layout);
		versionInfo = (TextView) findViewById(R.id.about_screen_version_info);
		// getDebugStatusResId returns a string resource id, which getText turns into the label
		// appended after the version name.
		versionInfo.setText(getText(R.string.about__version_text_prefix) + " " + app.getVersionName() + " " + getText(app.getDebugStatusResId()));
		
		emailLink = (TextView) findViewById(R.id.about_screen_contact_link);
		emailLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
				email.putExtra(Intent.EXTRA_SUBJECT, "Zensaro Feedback");
				// The body adds the version, Build.MANUFACTURER with Build.PRODUCT, and the
				// release and SDK level, one per line, so feedback arrives with device details.
				email.putExtra(Intent.EXTRA_TEXT, getText(R.string.about__email_extra_text) + 
		                "Zensaro Version: " + app.getVersionName() + " " +  getText(app.getDebugStatusResId()) + "\n" +
		                "Device: " + Build.MANUFACTURER + " " +  Build.PRODUCT + "\n" +
		                "Android: " + Build.VERSION.RELEASE +" (sdk: " + Build.VERSION.SDK_INT + ")");

		        // createChooser makes the system show an app picker each time instead of using a
		        // default app.
		        startActivity(Intent.createChooser(email, "Send Feedback..."));
			}
		});
	}

}
