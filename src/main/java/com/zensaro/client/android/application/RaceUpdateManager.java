/*
 * Register and unregister pair up for each listener; notifyRaceUpdateListeners is the call that
 * passes a fix on to all of them.
 */
package com.zensaro.client.android.application;

/**
 * Keeps the listeners that want each new position fix and tells them of it.
 */
public interface RaceUpdateManager {

	public void registerActivityAsListener(RaceUpdateListener listener);

	public void unRegisterActivityAsListener(RaceUpdateListener listener);

	public void notifyRaceUpdateListeners();
}
