/*
 * Runs the first-run wizard: four page objects share one left and one right button, and the
 * flipper's displayed child index picks which page handles each click. Each click notifies the
 * page being left, flips the view, then calls onDisplay on the page now shown. The displayed index
 * is kept across recreation.
 */
package com.zensaro.client.android.wizard.firstrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.SafeViewFlipper;
import com.zensaro.client.android.viewcontroller.ApplicationAwareActivity;
import com.zensaro.client.android.viewcontroller.CreateWaypointFromWebApiActivity;
import com.zensaro.client.android.wizard.WizardPage;

import java.util.ArrayList;
import java.util.List;

public class FirstRunWizardActivity extends ApplicationAwareActivity implements View.OnClickListener {

	/**
	 * Kept in step with the flipper's children: the page at position i must be the one whose view
	 * is child i, because every lookup goes through getDisplayedChild.
	 */
	private List<WizardPage> pages;
	private SafeViewFlipper vf;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_run_wizard);
		// Stretches the window to fill the screen in both directions.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pages = new ArrayList<WizardPage>();
		vf = (SafeViewFlipper) findViewById(R.id.safeViewFlipper);
		Button buttonLeft = (Button) findViewById(R.id.button_left);
		Button buttonRight = (Button) findViewById(R.id.button_right);
		pages.add(new WizardIntroPage(this,buttonLeft,buttonRight));
		pages.add(new WizardEulaPage(this,buttonLeft,buttonRight,app));
		// The activity passes itself as the listener for the waypoint search button, so that
		// button's clicks arrive in onClick below.
		pages.add(new WizardWaypointsPage(this,buttonLeft,buttonRight,app,this));
		pages.add(new WizardFinishPage(this,buttonLeft,buttonRight,app));

		// Restores the page shown before recreation, using the index that onSaveInstanceState
		// wrote under the same key. Otherwise the first page is chosen explicitly, since each
		// inflated stub moves the flipper's displayed child on.
		int flipperPosition = 0;
		if(savedInstanceState != null ){
			flipperPosition = savedInstanceState.getInt("TAB_NUMBER");
		}
		vf.setDisplayedChild(flipperPosition);
		// Sets up the shared buttons for the starting page, since no click has run onDisplay yet.
		pages.get(vf.getDisplayedChild()).onDisplay();
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_left:
			pages.get(vf.getDisplayedChild()).onPrevClicked();
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_left));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_right));
			vf.showPrevious();
			pages.get(vf.getDisplayedChild()).onDisplay();
			break;
		case R.id.button_right:
			// The page being left acts first. On the last page this saves the completion flag,
			// starts EditRaceTabbedActivity and finishes this activity, and the flip and onDisplay
			// below still run afterwards.
			pages.get(vf.getDisplayedChild()).onNextClicked();
			vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_right));
			vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.out_to_left));
			vf.showNext();
			pages.get(vf.getDisplayedChild()).onDisplay();
			break;
			
		case R.id.button__web_search_for_waypoints:
			startActivity(new Intent(this,CreateWaypointFromWebApiActivity.class));
			break;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		int position = vf.getDisplayedChild();
		savedInstanceState.putInt("TAB_NUMBER",position);
	}


}
