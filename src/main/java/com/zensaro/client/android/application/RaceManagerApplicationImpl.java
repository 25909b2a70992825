/*
 * Acts as the app-wide hub for racing. On creation it builds the race manager, the notification
 * manager and the analytics session, then counts waypoints and default-named races on a background
 * thread. It lazily creates the location manager, preferences, event logger and web manager, and
 * hands them out. startRacing and stopRacing are paired through areRacing. Between them they
 * register and unregister race-update listeners and the screen-off receiver, persist the
 * "is_racing" preference and tag analytics events. Each kind of notification uses a fixed string
 * resource ID as its notification ID, so a new one replaces the old and the matching cancel method
 * removes it. Version and debug data come from a PackageInfo that is looked up once and cached.
 */
package com.zensaro.client.android.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.localytics.android.LocalyticsSession;
import com.zensaro.client.android.Constants;
import com.zensaro.client.android.Metrics;
import com.zensaro.client.android.R;
import com.zensaro.client.android.receiver.ScreenReceiver;
import com.zensaro.client.android.service.RaceWatcherService;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.util.RaceEventLogger;
import com.zensaro.client.android.viewcontroller.AboutScreenDialogActivity;
import com.zensaro.client.android.viewcontroller.DownloadSharedRaceDialogActivity;
import com.zensaro.client.android.viewcontroller.RaceViewActivity;
import com.zensaro.client.android.webapi.WebAppManager;
import com.zensaro.client.android.webapi.WebAppManagerImpl;
import com.zensaro.model.Waypoint;

import java.net.URL;
import java.util.Map;

public class RaceManagerApplicationImpl extends GenericApplication implements RaceManagerApplication, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "RaceManagerApplication";
	/**
	 * Reports the outcome of storing a shared-race stub; addRaceStub passes one to
	 * dbUtil.addShortRaceToDb, and every outcome except onFailure posts the received-race
	 * notification.
	 */
	public interface AddShortRaceCallback{
		public void onSuccess();
		public void onFailure();
		public void onExists();
		public void onExistsWithInfo(final String raceName, int raceStatus);
	}
	private double filterDistance = 0f;
	private Metrics metrics;
	private Waypoint home;
	/**
	 * Volatile because doInBackground writes it while getTotalWayPointCount may read it on another
	 * thread; it reads 0 until the first requery finishes.
	 */
	private volatile int waypointTotal;
	private RacePreferences racePreferences;
	/**
	 * Holds how many races carry the default name; getNextRaceCount returns it plus one, so 3
	 * existing default-named races give 4.
	 */
	private volatile Integer maxRaceCount = 0;
	/**
	 * Guards startRacing and stopRacing so each runs only on a real state change, which keeps
	 * receiver registration and unregistration paired.
	 */
	private boolean areRacing = false;
	private WebAppManager webAppManager;
	private URL webApiUrl = null;
	/**
	 * Static cache, where null means not computed yet; once set it is shared by every instance and
	 * never recomputed.
	 */
	private static Boolean isDebugBuild = null;
	/**
	 * -1 marks the version code as not yet read.
	 */
	private int versionNumber = -1;
	private String versionName;
	private PackageInfo packageInfo;
	private BroadcastReceiver screenBroadcastReceiver;
	private RaceEventLogger raceEventLogger;
	private IntentFilter filter;
	private RaceLocationManager gpsManager;
	private RaceManager raceManager;
	private LocalyticsSession localyticsSession;
	private NotificationManager mNM;
	
	public void onCreate(){
		Crashlytics.start(this);
		super.onCreate();
		// Built after super.onCreate because it takes getDB(), which returns the inherited dbUtil.
		raceManager = new RaceManagerImpl(this, getDB());
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The API key depends on isDebugBuild, whose first call triggers the PackageInfo lookup.
		localyticsSession = new LocalyticsSession(getApplicationContext(),
				Constants.getLocalyticsApiKey(isDebugBuild()));
		localyticsSession.open();  // open the session

		// register listener
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		//Load the Waypoint count
		requeryWaypointCount();
		/*
    	 * The screen off receiver is registered dynamically while racing, because
    	 * screen off events are not delivered to receivers declared in the manifest.
    	 */
		filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenBroadcastReceiver = new ScreenReceiver();
		
		localyticsSession.upload();  // upload any data
	}
	/**
	 * Manually force a query of the DB by running as an async task.
	 */
	public void requeryWaypointCount() {
		new AsyncTask<Void, Void, Void> () {
			@Override
			protected Void doInBackground(Void... arg) {
				// Creates the preferences first; getRacePreferences is synchronized because it is
				// reached from this worker thread as well as from callers on other threads.
				getRacePreferences();
				updateWaypointCount();
				updateRaceCount();
				return null;
			}
		}.execute();
		
	}

	/**
	 * Blocking database query; callers on the UI thread should use requeryWaypointCount instead.
	 */
	public void updateWaypointCount() {//Do not call from UI thread.
		//Get the Waypoint count.
		waypointTotal = getDB().getTotalWayPointCount();		
	}
	public int getTotalWayPointCount() {
		return waypointTotal;
	}	

	@Override
	public int getNextRaceCount() {
		return maxRaceCount + 1;
	}
	@Override
	public void updateRaceCount(){
		String prefix = getText(R.string.default_race_name_prefix).toString();
		String suffix = getText(R.string.default_race_name_suffix).toString();
		// Counts races whose names match the default prefix and suffix string resources.
		maxRaceCount = (getDB().getRaceCountWithDefaultName(prefix, suffix));
	}
	@Override
	public void recreateAllTables(){
		getDB().recreateAllTables();
	}
	/**
	 * Returns filtered Waypoints as a raw cursor.
	 * This needs to be managed by the calling Activity
	 * which should call stopManagingCursor when finished with 
	 * the cursor.  Use startManagingCursor if you want
	 * the Activity's life cycle to manage the cursor.
	 * @return
	 */
	public Cursor getAllFilteredWayPoints() {
		// Uses home and filterDistance as the filter values; the caller owns the returned cursor.
		return getDB().fetchAllFilteredWaypoints("", home, filterDistance);
	}
	@Override
	public DbUtility getDB() {
		return dbUtil;
	}
	public Cursor fetchRace() {
		// Requires raceManager to have a current race; a null current race throws
		// NullPointerException here.
		return dbUtil.fetchRaceAsCursor(raceManager.getCurrentRace().getUuid());
	}

	@Override
	public RaceManager getRaceManager() {
		return raceManager;
	}
	@Override
	public RaceLocationManager getRaceLocationManager() {
		// Shares one instance with getGpsStatusInfo, so whichever getter runs first creates it.
		if (gpsManager == null){
			gpsManager = new RaceLocationManagerImpl(this, getApplicationContext());
		}
		return gpsManager;
	}
	@Override
	public synchronized RacePreferences getRacePreferences() {
		if (racePreferences == null){
			racePreferences = new RacePreferencesImpl(this, PreferenceManager.getDefaultSharedPreferences(this));
		}
		return racePreferences;
	}
	@Override
	public GpsStatusInfo getGpsStatusInfo() {
		if (gpsManager == null){
			gpsManager = new RaceLocationManagerImpl(this, getApplicationContext());
		}
		// The cast relies on RaceLocationManagerImpl also implementing GpsStatusInfo.
		return (GpsStatusInfo) gpsManager;
	}
	@Override
	public LocalyticsSession getLocalyticsSession() {
		return localyticsSession;
	}
	@Override
	public void showToast(String message, int length) {
		Toast.makeText(getContext(), message, length).show();
	}
	public void startRacing() {
		if (!areRacing) {
			// mBoundService is set elsewhere when the service binds, so the loop below polls it up
			// to 5 times, 100 ms apart, for about 500 ms at most. If it stays null, race-update
			// registration with the service is skipped, but the rest of startRacing still runs.
			startRaceWatcherService();
			int i = 0;
			while (i < 5){
				if (mBoundService != null){
					mBoundService.registerForRaceUpdates();
					break;
				}
				else {
					try {
						Thread.sleep(100);
					} 
					catch (InterruptedException e) {
						// An interrupt is only logged, and the loop keeps polling.
						Log.d(TAG, "InterruptedException while trying to sleep in service bind");
					}
				}
							
				i++;
			}
			getRaceEventLogger().registerForRaceUpdates();
			areRacing = true;
			// The session is reopened here because stopRacing closes it.
			getLocalyticsSession().open();  // open the session
			getLocalyticsSession().tagEvent("Started Racing", getMetrics());
			// Registered only when areRacing was false; unregistering a receiver that is not
			// registered throws IllegalArgumentException, so this pairing with stopRacing matters.
			registerReceiver(screenBroadcastReceiver, filter);
			getRacePreferences().savePreference("is_racing", true);
		}	
	}
	@Override
	public RaceEventLogger getRaceEventLogger() {
		if (raceEventLogger == null){
			raceEventLogger = new RaceEventLogger(this);
		}
		return raceEventLogger;
	}
	@Override
	public void stopRacing() {
		if (areRacing){
			// Undoes startRacing. This step relies on mBoundService being non-null by now.
			unregisterReceiver(screenBroadcastReceiver);
			mBoundService.unRegisterForRaceUpdates();
			getRaceEventLogger().unRegisterForRaceUpdates();
			areRacing = false;
			getRacePreferences().savePreference("is_racing", false);
			// Tags "Stopped Racing" before closing the session, then tags the metrics and uploads.
			getLocalyticsSession().tagEvent("Stopped Racing", getMetrics());
			getLocalyticsSession().close();  // end the session
			getLocalyticsSession().tagEvent("Metrics", getMetrics());
			getLocalyticsSession().upload();  // upload any data
			
		}
	}

	@Override
	public boolean isRacing() {
		return areRacing;
	}
	@Override
	public void addMetric(String key, float value) {
		// Creates the metrics holder lazily, shared with getMetrics, so keys added before the
		// first read are kept.
		if (metrics == null){
			metrics = new Metrics(isDebugBuild());
		}
		metrics.addMetric(key, value);
	}

	@Override
	public Map<String, String> getMetrics() {
		if (metrics == null){
			metrics = new Metrics(isDebugBuild());
		}
		return metrics.getResults();
	}
	@Override
	public void showNotification(CharSequence statusBarText, CharSequence messageTitle, CharSequence messageBody) {

		// Uses ID R.string.local_service_started, so repeated calls replace one notification and
		// cancelNotification removes it.
		Notification notification = new Notification(R.drawable.icon, statusBarText, System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this notification
		Intent i = new Intent(this, RaceViewActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
		setLatestEventInfo(notification, messageTitle, messageBody, contentIntent);
		// Plain assignment makes ONGOING_EVENT the only flag, so the user cannot swipe the
		// notification away.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		mNM.notify(R.string.local_service_started, notification);
	}
	// Notification.setLatestEventInfo is gone from the SDK: this sets the same texts and intent.
	private static void setLatestEventInfo(Notification notification, CharSequence title, CharSequence text, PendingIntent contentIntent) {
		// Stores the title and text in the notification extras, where the platform's standard
		// layout reads them.
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = contentIntent;
	}
	@Override
	public void cancelNotification() {
		mNM.cancel(R.string.local_service_started);
	}
	@Override
	public void showSharingNotification(CharSequence statusBarText, CharSequence messageTitle, CharSequence messageBody, boolean flagAsOnGoing) {
		Notification notification = new Notification(R.drawable.icon, statusBarText, System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this notification
		Intent i = new Intent(this, AboutScreenDialogActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
		setLatestEventInfo(notification, messageTitle, messageBody, contentIntent);
		// An ongoing notification replaces all flags; otherwise AUTO_CANCEL is OR-ed in, so a tap
		// dismisses it.
		if (flagAsOnGoing){
			notification.flags = Notification.FLAG_ONGOING_EVENT;
		}
		else{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		mNM.notify(R.string.starting_race_sharing, notification);
		
	}
	@Override
	public void cancelSharingNotification() {
		mNM.cancel(R.string.starting_race_sharing);	
	}
	@Override	
	public WebAppManager getWebAppManager() {
		if (webAppManager == null){
			webAppManager = new WebAppManagerImpl();
		}
		return webAppManager;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		getRaceManager().getCurrentRace().recalculateMarkDistances();
		getRaceManager().notifyRaceChangeListeners();
	}
	@Override
	public void showNewRaceStubNotification(CharSequence statusBarText, CharSequence messageTitle, CharSequence messageBody, Intent intent) {
		Notification notification = new Notification(R.drawable.icon, statusBarText, System.currentTimeMillis());
		// The PendingIntent to launch our activity if the user selects this notification
		intent.setClass(this, DownloadSharedRaceDialogActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The notification is reused for each shared race, so its intent takes the latest extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(notification, messageTitle, messageBody, contentIntent);
		// Tapping the notification opens the download dialog and clears the notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(R.string.text_new_shared_race_received, notification);
		
	}
	@Override
	public void addRaceStub(String shortRaceId, final String fromText) {
		// Built before the database call and captured by the callback, so SENDER_ADDRESS and
		// RACE_SHORT_ID reach DownloadSharedRaceDialogActivity.
		final Intent intent = new Intent();
		intent.putExtra("SENDER_ADDRESS", fromText);
		intent.putExtra("RACE_SHORT_ID", shortRaceId);
		// Whether these callbacks run on this thread depends on addShortRaceToDb.
		dbUtil.addShortRaceToDb(shortRaceId, fromText, new AddShortRaceCallback() {
			
			@Override
			public void onSuccess() {
				showNewRaceStubNotification(getString(R.string.text_new_shared_race_received),
						getString(R.string.text_new_shared_race_received),
						"You have received a new shared race from " + fromText,
						intent);	
			}
			
			@Override
			public void onFailure() {
				//Not much we can do here.
			}
			
			@Override
			public void onExists() {
				showNewRaceStubNotification(getString(R.string.text_new_shared_race_received),
						getString(R.string.text_new_shared_race_received),
						"You have received a new shared race from " + fromText,
						intent);	
			}

			@Override
			public void onExistsWithInfo(String raceName, int raceStatus) {
				showNewRaceStubNotification(getString(R.string.text_new_shared_race_received),
						getString(R.string.text_new_shared_race_received),
						"Shared race \"" + raceName + "\" received from " + fromText,
						intent);					
			}
		});

			
	}
	@Override
	public URL getWebApiUrl() {
		return webApiUrl;
	}
	@Override
	public void setWebApiUrl(URL url) {
		webApiUrl = url; 
	}
	@Override
	public String getHmacKey() {
		return "HMAC_KEY_PLACEHOLDER";
	}
	@Override
	public int getRaceStatus(String shortRaceId) {
		return getDB().getRaceStatus(shortRaceId);
	}
	@Override
	public int getVersionNumber() {
		// Ensures packageInfo is loaded, because the version code below is read from it.
		loadPackageInfo();
		// -1 means the version code is not cached yet; the package lookup itself is cached in
		// loadPackageInfo.
		if (versionNumber == -1){
			versionNumber = packageInfo.versionCode;
		}
		return versionNumber;
	}
	public void loadPackageInfo(){
		// Looks the package up only while packageInfo is null. On NameNotFoundException it logs
		// the message, leaves packageInfo null and tries again on the next call.
		if (packageInfo == null){
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}
	@Override
	public String getVersionName() {
		loadPackageInfo();
		// A null versionName fails this check every time, so it is read from packageInfo again on
		// each call.
		if (versionName == null){
			versionName = packageInfo.versionName;
		}
		return versionName;
	}
	@Override
	public int getDebugStatusResId() {
		return isDebugBuild() ?  R.string.app__is_debug_build : R.string.app__is_release_build;
	}	
	@Override
	public boolean isDebugBuild(){
		if (isDebugBuild == null){
			loadPackageInfo();
			// Tests the FLAG_DEBUGGABLE bit: any flags value with that bit set gives true, and one
			// without it gives false.
			isDebugBuild = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));		
		}
		return isDebugBuild;
	}

	@Override
	public boolean hasAcceptedEula() {
		return getRacePreferences().hasAcceptedEula();
	}
	@Override
	public void startRaceWatcherService() {
		Intent intent = new Intent(getContext(), RaceWatcherService.class);
		// Starting an already running service does not create a second instance; it delivers the
		// intent to the running one.
		startService(intent);
	}
	@Override
	public void stopRaceWatcherService() {
		Intent intent = new Intent(getContext(), RaceWatcherService.class);
		stopService(intent);
	}
}
