/*
 * Records first-run milestones by saving true under fixed preference keys through the
 * application's race preferences; each setter writes its key at once.
 */
package com.zensaro.client.android.model;

import com.zensaro.client.android.application.RaceManagerApplication;

public class FirstRunDetails {
	RaceManagerApplication app;
	boolean wizardCompleted;
	boolean legalAgreement;
	boolean shareWaypoints;
	
	public FirstRunDetails(RaceManagerApplication app) {
		this.app = app;
	}
	
	public void setWizardCompleted() {
		app.getRacePreferences().savePreference("wizard_completed", true);
	}
	
	public void setConditionsAgreed() {
		app.getRacePreferences().savePreference("conditions_agreed", true);
	}
		
}
