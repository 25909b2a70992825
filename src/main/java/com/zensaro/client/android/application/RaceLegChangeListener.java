/*
 * Only raceLegChanged carries data, the new leg's number; start and finish are bare signals.
 */
package com.zensaro.client.android.application;

/**
 * Told by the RaceManager when the race starts, moves to another leg or finishes.
 */
public interface RaceLegChangeListener {

	public void raceHasStarted();

	public void raceLegChanged(int newLeg);

	public void raceHasFinished();
}
