/*
 * Wizard page whose search button reports clicks to the listener it is given. The first-run
 * activity passes itself and starts the waypoint search activity from its onClick; apart from
 * that, the page only relabels the next button.
 */
package com.zensaro.client.android.wizard.firstrun;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.wizard.AbstractWizardPage;
import com.zensaro.client.android.wizard.WizardPage;

public class WizardWaypointsPage extends AbstractWizardPage implements WizardPage {

	private Button waypointsButton;
	public WizardWaypointsPage(Activity activity, Button prev, Button next, RaceManagerApplication application,View.OnClickListener listener) {
		super(activity, R.id.wizard_stub_waypoints, R.id.wizard_content_waypoints, prev, next);
		waypointsButton = (Button) activity.findViewById(R.id.button__web_search_for_waypoints);
		waypointsButton.setOnClickListener(listener);
	}

	@Override
	public void onDisplay() {next.setText("Next");}

	@Override
	public void onNextClicked() {}

	@Override
	public void onPrevClicked() {}
	

	

}
