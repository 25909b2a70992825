package com.zensaro.client.android.application;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.github.droidfu.DroidFuApplication;
import com.zensaro.client.android.R;
import com.zensaro.client.android.service.RaceWatcherService;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.util.DbUtilityImpl;

/**
 * Generic Android application handling, inherited by other application
 * classes.
 */
public abstract class GenericApplication extends DroidFuApplication {

	private boolean mIsBound;
	protected RaceWatcherService mBoundService;

	// Preferences
	/**
	 * The SharedPreferences for this app.
	 *
	 * @see SharedPreferences
	 */
	protected SharedPreferences settings;

	protected NotificationManager mNM;

	// Utility items
	/**
	 * Instance of DbUtility for convenience.
	 */
	protected DbUtility dbUtil;

	/**
	 * Convenience reference to the app context.
	 */
	protected Context ctx;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// ctx is the Application itself, so it stays valid for the whole process and can be used
		// by the service connection's toast after activities are gone.
		ctx = this;

		dbUtil = new DbUtilityImpl(ctx);
		// The database is opened once per process; subclasses may use dbUtil as soon as
		// super.onCreate() returns.
		dbUtil.open();

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		setTheme(R.style.blackOnWhite);

		// Binding comes last, after dbUtil and settings exist. The connection completes
		// asynchronously, so mBoundService stays null until onServiceConnected runs.
		doBindService();
	}

	public Context getContext() {
		return ctx;
	}

	/**
	 * Service connection used when binding to {@link RaceWatcherService}.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be
			// cast to the local binder to get the service object.
			mBoundService = ((RaceWatcherService.LocalBinder) service)
					.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
			// getContext() is used because inside the anonymous class "this" is the
			// ServiceConnection, not a Context.
			Toast.makeText(getContext(), R.string.local_service_disconnected,
					Toast.LENGTH_SHORT).show();
		}
	};

	void doBindService() {
		// Establish a connection with the service using an explicit
		// class name.
		Intent i = new Intent(getContext(), RaceWatcherService.class);

		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		// Set right after the bind request so that doUnbindService unbinds at most once per bind.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

}
