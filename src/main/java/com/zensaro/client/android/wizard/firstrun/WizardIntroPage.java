/*
 * First wizard page: it hides the previous button, labels the next one, and does nothing when
 * left.
 */
package com.zensaro.client.android.wizard.firstrun;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.zensaro.client.android.R;
import com.zensaro.client.android.wizard.AbstractWizardPage;
import com.zensaro.client.android.wizard.WizardPage;

public class WizardIntroPage extends AbstractWizardPage implements WizardPage {
	
	private static String TAG = "WizardIntroPage";

	public WizardIntroPage(Activity activity, Button prev, Button next) {
		super(activity, R.id.wizard_stub_intro, R.id.wizard_content_intro, prev, next);
	}
	
	@Override
	public void onDisplay() {
		// Skips the base onDisplay. INVISIBLE keeps the button's layout space, and the EULA page's
		// base onDisplay shows it again.
		prev.setVisibility(View.INVISIBLE);
		next.setEnabled(true);
		next.setText("Next");
	}

	@Override
	public void onNextClicked() {}

	@Override
	public void onPrevClicked() {}
	

	

}
