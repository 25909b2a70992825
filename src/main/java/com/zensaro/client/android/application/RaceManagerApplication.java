package com.zensaro.client.android.application;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.localytics.android.LocalyticsSession;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.util.RaceEventLogger;
import com.zensaro.client.android.webapi.WebAppManager;

import java.net.URL;
import java.util.Map;

/**
 * EditPreferences gets this by casting getApplication(), so the Android Application class must
 * implement it.
 */
public interface RaceManagerApplication {

	/**
	 * Matches Application.onCreate() and onTerminate(), so an Application subclass satisfies these
	 * without extra code.
	 */
	public abstract void onCreate();
	
	public abstract void requeryWaypointCount();
	
	public abstract void updateWaypointCount();

	/**
	 * Gets the next race count. Also updates the count of races.
	 * 
	 * @return the next race count
	 */
	public abstract int getNextRaceCount();

	
	public abstract void updateRaceCount();
	
	public abstract Cursor getAllFilteredWayPoints();
	
	public abstract int getTotalWayPointCount();
	
	/**
	 * Gets the debug status resource id. 
	 *
	 * @return the resource id of the debug or release build text
	 */
	public abstract int getDebugStatusResId();

	
	/**
	 * Shows an Android toast popup for the passed in message.
	 *
	 * @param message_string the message_string to show as a popup
	 * @param duration the duration of the popup
	 */
	public abstract void showToast(String message_string, int duration);
	
	/**
	 * Show notification. 
	 *
	 * @param statusBarText the status bar text for the notification
	 * @param messageTitle the title of the notification
	 * @param messageBody the text of the notification
	 */
	public abstract void showNotification(final CharSequence statusBarText, final CharSequence messageTitle, final CharSequence messageBody);

	/**
	 * Cancel notification.
	 */
	public abstract void cancelNotification();	
	
	/**
	 * RaceLocationManagerImpl calls start each time a new update listener registers, so start must
	 * tolerate repeated calls. It calls stop only when no listeners remain.
	 */
	public void startRaceWatcherService();

	public void stopRaceWatcherService();

	/**
	 * Show notification. 
	 *
	 * @param statusBarText the status bar text for the notification
	 * @param messageTitle the title of the notification
	 * @param messageBody the text of the notification
	 * @param launchActivityIntent the intent to launch from the notification
	 */
	public abstract void showNewRaceStubNotification(final CharSequence statusBarText, final CharSequence messageTitle, final CharSequence messageBody, final Intent launchActivityIntent);
	
	/**
	 * Show notification. 
	 *
	 * @param statusBarText the status bar text for the notification
	 * @param messageTitle the title of the notification
	 * @param messageBody the text of the notification
	 * @param ongoing whether the notification is ongoing
	 */
	public abstract void showSharingNotification(final CharSequence statusBarText, final CharSequence messageTitle, final CharSequence messageBody, boolean ongoing);

	/**
	 * Cancel notification.
	 */
	public abstract void cancelSharingNotification();	

	public RaceManager getRaceManager();
	public RaceLocationManager getRaceLocationManager();
	public DbUtility getDB();
	public void addRaceStub(String name, String description);
	public int getRaceStatus(String raceId);
	public boolean isRacing();
	public void startRacing();
	public void stopRacing();
	public void recreateAllTables();
	public Map<String, String> getMetrics();
	public RacePreferences getRacePreferences();
	public Context getContext();
	public RaceEventLogger getRaceEventLogger();
	public int getVersionNumber();
	public GpsStatusInfo getGpsStatusInfo();
	public URL getWebApiUrl();
	public void setWebApiUrl(URL webApiUrl);
	public boolean isDebugBuild();
	public WebAppManager getWebAppManager();
	public void addMetric(String key, float value);
	/**
	 * EditPreferences tags an event through this session on every launch, so it must be non-null
	 * once the application has been created.
	 */
	public LocalyticsSession getLocalyticsSession();
	public String getVersionName();
	public boolean hasAcceptedEula();
	void onTerminate();
	public String getHmacKey();

}
