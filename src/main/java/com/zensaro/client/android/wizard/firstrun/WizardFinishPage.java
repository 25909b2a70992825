/*
 * Last wizard page. It labels the next button "Finish", and pressing it records the wizard as
 * completed, starts EditRaceTabbedActivity and finishes the hosting activity.
 */
package com.zensaro.client.android.wizard.firstrun;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.viewcontroller.EditRaceTabbedActivity;
import com.zensaro.client.android.wizard.AbstractWizardPage;
import com.zensaro.client.android.wizard.WizardPage;

public class WizardFinishPage extends AbstractWizardPage implements WizardPage {

	private Activity activity;

	private RaceManagerApplication app;
	
	public WizardFinishPage(Activity activity,Button prev, Button next, RaceManagerApplication application) {
		super(activity, R.id.wizard_stub_finish, R.id.wizard_content_finish, prev, next);
		this.app = application;
		this.activity = activity;
	}

	@Override
	public void onDisplay() {
		super.onDisplay();
		next.setEnabled(true);
		next.setText("Finish");
	}


	@Override
	public void onNextClicked() {
		// The flag is saved before the new activity starts. finish() closes the wizard, but the
		// host's flip and onDisplay still run after this method returns.
		updatePreference();
		Intent i = new Intent(app.getContext(),EditRaceTabbedActivity.class);
		activity.startActivity(i);
		activity.finish();
	}

	@Override
	public void onPrevClicked() {
		//no action required at this time.
	}
	
	private void updatePreference(){
		app.getRacePreferences().savePreference("wizard_completed", true);
	}

}
