/*
 * Keeps both analytics keys private and hands out one according to the build type through
 * getLocalyticsApiKey, so callers never read the keys directly.
 */
package com.zensaro.client.android;

/**
 * Keys of the outside services. The analytics service is a no-network stand-in here, so the keys
 * are placeholders.
 */
public class Constants {

	private static final String LOCALYTICS_DEBUG_KEY = "LOCALYTICS_DEBUG_KEY_PLACEHOLDER";
	private static final String LOCALYTICS_RELEASE_KEY = "LOCALYTICS_RELEASE_KEY_PLACEHOLDER";

	/**
	 * Debug builds report to their own analytics application.
	 */
	public static String getLocalyticsApiKey(boolean isDebugBuild) {
		return isDebugBuild ? LOCALYTICS_DEBUG_KEY : LOCALYTICS_RELEASE_KEY;
	}
}
