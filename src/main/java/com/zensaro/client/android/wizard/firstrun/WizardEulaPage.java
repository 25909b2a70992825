/*
 * Wizard page that shows the stored EULA acceptance in a checkbox and enables the next button only
 * while the box is checked. It writes the preference back when the user leaves the page in either
 * direction.
 */
package com.zensaro.client.android.wizard.firstrun;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.wizard.AbstractWizardPage;
import com.zensaro.client.android.wizard.WizardPage;

public class WizardEulaPage extends AbstractWizardPage implements
WizardPage,CompoundButton.OnCheckedChangeListener {

	private RaceManagerApplication app;
	private CheckBox checkbox;
	/**
	 * Stored value, read on each display. A write happens only when the checkbox differs from it
	 * on leaving.
	 */
	private boolean originalstate;

	public WizardEulaPage(Activity activity, Button prev, Button next, RaceManagerApplication application) {
		
		super(activity,R.id.wizard_stub_eula,R.id.wizard_content_eula,prev,next);
		this.app=application;
		checkbox =(CheckBox) activity.findViewById(R.id.eula_checkbox);
		checkbox.setOnCheckedChangeListener(this);
	}

	@Override
	public void onDisplay() {
		super.onDisplay();
		originalstate = app.getRacePreferences().hasAcceptedEula();
		checkbox.setChecked(originalstate);
		// setChecked above fires onCheckedChanged only when the state actually changes, so the
		// next button is also set here directly.
		next.setEnabled(checkbox.isChecked());
		next.setText("Next");
	}


	@Override
	public void onNextClicked() {
		updatePreference();
		
	}

	@Override
	public void onPrevClicked() {
		updatePreference();

	}

	private void updatePreference() {
		if(originalstate!=checkbox.isChecked())
			app.getRacePreferences().savePreference("conditions_agreed", checkbox.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		next.setEnabled(isChecked);

	}


}
