/*
 * Base for wizard pages that share one pair of previous and next buttons. Construction inflates
 * the page's ViewStub, and onDisplay resets both buttons before subclasses adjust them.
 */
package com.zensaro.client.android.wizard;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ScrollView;

public abstract class AbstractWizardPage implements WizardPage {
	protected Button prev;
	protected Button next;
	protected ScrollView inflated;
	public AbstractWizardPage(Activity activity,int stubResId,int inflatedResId,Button prev,Button next){
		this.prev=prev;
		this.next=next;
		// A ViewStub removes itself once inflated, so inflation runs only while the content id is
		// absent. The stub's layout root must be a ScrollView for the cast to hold.
		if(activity.findViewById(inflatedResId)==null){
			ViewStub stub = (ViewStub) activity.findViewById(stubResId);
			inflated = (ScrollView) stub.inflate();
			Log.d("AbstractWizardPage", "inflating");
		} else {
			Log.d("AbstractWizardPage", "NOT inflating");
		}
	}

	@Override
	public void onDisplay() {
		prev.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		prev.setEnabled(true);
		next.setEnabled(true);

	}
	 
}
