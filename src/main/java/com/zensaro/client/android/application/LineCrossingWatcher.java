/*
 * Answers, for each latitude and longitude given, whether the watched line has been passed.
 */
package com.zensaro.client.android.application;

/**
 * Watches a start or finish line for a position passing it.
 */
public interface LineCrossingWatcher {

	public boolean hasPassedYet(double latitude, double longitude);
}
