/*
 * Carries no data; it only signals that a new valid fix has arrived.
 */
package com.zensaro.client.android.application;

/**
 * Told on each new valid position fix.
 */
public interface RaceUpdateListener {

	public void onRaceUpdate();
}
