/*
 * The wizard drives every page through these three calls alone.
 */
package com.zensaro.client.android.wizard;

/**
 * One page of a wizard: set up when shown, and told when Previous or Next is pressed on it.
 */
public interface WizardPage {

	public void onDisplay();

	public void onNextClicked();

	public void onPrevClicked();
}
