/*
 * The callback carries no data, so the listener must fetch the changed race itself.
 */
package com.zensaro.client.android.application;

/**
 * Told by the RaceManager when the current race is replaced or edited.
 */
public interface RaceChangeListener {

	public void onRaceChanged();
}
