/*
 * Downloads waypoints near the device position from a web API and stores each one in the local
 * database. onCreate takes the last known location from the best provider. If one exists the
 * background task starts at once; otherwise the activity registers for location updates, and
 * onRaceUpdate starts the task when a location arrives. The task sends a request built from the
 * latitude and longitude, and its valid callback parses the JSON with Gson, inserts each waypoint,
 * updates the inherited counters and publishes progress. onPostExecute reports the outcome, and
 * onDestroy removes the listener registration.
 */
package com.zensaro.client.android.viewcontroller;

import android.database.sqlite.SQLiteConstraintException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.application.RaceUpdateListener;
import com.zensaro.client.android.webapi.WebRequestFetcherImpl;
import com.zensaro.client.android.webapi.WebResponseCallback;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.Waypoint;
import com.zensaro.model.WaypointJsonResponse;

public class CreateWaypointFromWebApiActivity extends
		CreateWaypointsProgressAbstractActivity implements RaceUpdateListener {
	protected static final String TAG = "CreateWaypointFromWebApiActivity";

	private AsyncTask<Void, Integer, Boolean> task;

	/**
	 * Location used to build the request; it comes from the last known fix in onCreate or from the
	 * first non-null update in onRaceUpdate.
	 */
	private Location l;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A Criteria with no requirements, together with enabledOnly false, lets getBestProvider
		// choose among all providers, including disabled ones, whose last known location can be
		// null.
		Criteria criteria = new Criteria();
		
		LocationManager lm = app.getRaceLocationManager().getLocationManager();
		String bestProvider = lm.getBestProvider(criteria, false);

		l = this.app.getRaceLocationManager().getLocationManager().getLastKnownLocation(bestProvider);

		task = new AsyncTask<Void, Integer, Boolean>() {

			// Kept as a field of the task so that the anonymous callback can assign it;
			// doInBackground returns whatever it holds when doWebRequest returns.
			Boolean returnCode;
			
			@Override
			protected Boolean doInBackground(Void... arg) {
				returnCode = false;
				WebRequestFetcherImpl fetcher = new WebRequestFetcherImpl(app.getHmacKey(), app.getVersionName());

				// The path is the latitude, the longitude and then a fixed final segment of 250.
				// Only valid sets the result to true; the other callbacks just log and leave it
				// false.
				fetcher.doWebRequest("http://api.waypoints.example/1.0/w/" + l.getLatitude() + "/" + l.getLongitude() + "/" + 250, new WebResponseCallback(){
					public void valid(String jsonResponse, String hmac) {
						// Only fields marked with Gson's Expose annotation are read, filtered
						// against version 1.0.
						Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setVersion(1.0).create();
						try {
							WaypointJsonResponse data = gson.fromJson(jsonResponse, WaypointJsonResponse.class);
							// The progress denominator is the count reported in the response, not
							// the length of the waypoint list.
							foundWaypoints = data.getCount();

							for(Waypoint w : data.getWaypoints()) {								
								try {
									app.getDB().createWaypoint(w.getName(), w.getSymbol(), w.getLatitude(), w.getLongitude(), w.getSet(), true);
									++addedWaypoints;
								} catch(SQLiteConstraintException e) {
									++duplicateWaypoints;
								}
								publishProgress((int)((float)(addedWaypoints + duplicateWaypoints) / foundWaypoints * 100));
							}
							returnCode = true;

							// Metrics are recorded only here, after every waypoint was tried; a
							// JSON or invalid-waypoint exception skips them.
							app.addMetric("Count of new Waypoints from WebAPI", addedWaypoints);
							app.addMetric("Count of duplicate Waypoints from WebAPI", duplicateWaypoints);

						} catch (JsonSyntaxException  e) {
							returnCode = false;
							Crashlytics.logException(e);
						} catch(InvalidWaypointException e) {
							returnCode = false;
							Crashlytics.logException(e);
						}
					}
					public void invalidUrl(String url) {
						Log.d(CreateWaypointFromWebApiActivity.TAG, "ERROR: The URL appears invalid: " +url);	
					}
					public void httperror() {
						Log.d(CreateWaypointFromWebApiActivity.TAG, "ERROR: An HTTP error occurred");
					}
					public void shaError(String message) {
						Log.d(CreateWaypointFromWebApiActivity.TAG, "ERROR: SHA could not be initialised: " +message);
					}
					public void invalidHmac(String jsonResponse, String hmac) {
						Log.d(CreateWaypointFromWebApiActivity.TAG, "ERROR: Repsonse was not signed with valid HMAC");
					}
				});				

				return returnCode;
			}


			protected void onPostExecute(Boolean result) {
				spinnerImage.setVisibility(View.INVISIBLE);

				// On success, zero found gives the "none nearby" text and exactly one added uses
				// the singular. Any other count prints the number.
				if(result) {
					//Update text
					if(foundWaypoints == 0) {
						gpsText.setText("No nearby Waypoints were found");
					} else if(addedWaypoints == 1) {
						gpsText.setText("1 new Waypoint added");
					} else {
						gpsText.setText(addedWaypoints + " new Waypoints added");
					}
				}
				else {
					gpsText.setText("An Error occurred. \nPlease try again later");
				}
			}

			protected void onProgressUpdate(Integer... progress) {
				progressBar.setProgress(progress[0]);
				gpsText.setText("Adding new Waypoints");
				progressBar.setVisibility(View.VISIBLE);
				spinnerImage.setVisibility(View.INVISIBLE);
			}
		};

		//Check if location is in cache
		if(l != null)
		{
			spinnerImage.setVisibility(View.VISIBLE);
			startTask();
		} else {
			
			// With no cached fix, the task waits until onRaceUpdate receives a non-null location.
			gpsText.setText("Waiting for location");
			app.getRaceLocationManager().registerActivityAsListener(this);
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		app.getLocalyticsSession().tagEvent("Create Waypoints from WebAPI");

	}

	private void startTask() {
		gpsText.setText("Requesting nearby Waypoints");
		task.execute();

	}

	public void onRaceUpdate() {		
		l = this.app.getRaceLocationManager().getLastLocation();

		if(l != null)
		{
			// Unregistering before startTask keeps later updates from calling execute again, which
			// AsyncTask allows only once.
			this.app.getRaceLocationManager().unRegisterActivityAsListener(this);
			startTask();
		}
	}

	/**
	 * Runs whether or not the activity is still registered, because registration happened only
	 * when no cached location was found.
	 */
	protected void onDestroy() {
		// Unregister listeners
		this.app.getRaceLocationManager()
		.unRegisterActivityAsListener(this);
		super.onDestroy();
	}


}
