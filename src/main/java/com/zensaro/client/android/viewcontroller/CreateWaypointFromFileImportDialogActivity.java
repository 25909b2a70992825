/*
 * Imports waypoints from a GPX file whose path and target set name arrive as intent extras.
 * onCreate builds a background task, wires the cancel button and starts the task at once. The task
 * parses the file and inserts each waypoint into the database, updating the inherited counters and
 * publishing a percentage that onProgressUpdate shows on the progress bar. onPostExecute then
 * reports the number added, or the message set by the catch block that stopped the import.
 */
package com.zensaro.client.android.viewcontroller;

import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.waypointimport.GpxParser;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.Waypoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class CreateWaypointFromFileImportDialogActivity extends
		CreateWaypointsProgressAbstractActivity {
	protected static final String TAG = "CreateWaypointFromFileImportActivity";


	/**
	 * Set by the catch block that ended the import, and read only by onPostExecute when the task
	 * returns false.
	 */
	private String errorMessage;
	private AsyncTask<Void, Integer, Boolean> task;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.text_create_waypoint_header))
				.setText(R.string.text_create_waypoint_importing_header);

		task = new AsyncTask<Void, Integer, Boolean>() {

			protected Boolean doInBackground(Void... v) {
				Boolean returnCode = false;
				String filePath = getIntent().getStringExtra("FileClicked");
				String set = getIntent().getStringExtra("SetName");
				// With no "FileClicked" extra nothing is parsed, the result stays false and
				// errorMessage stays null.
				if (filePath != null) {
					GpxParser gpx = new GpxParser();
					try (FileInputStream in = new FileInputStream(new File(filePath))) {
						List<AndroidWaypoint> waypoints = gpx.parse(in);
						
						// Stored before the loop because it is the progress denominator; with zero
						// waypoints the loop body never runs, so there is no division.
						foundWaypoints = waypoints.size();

						for(Waypoint w : waypoints) {
							try {
								app.getDB().createWaypoint(w.getName(), w.getSymbol(), w.getLatitude(), w.getLongitude(), set, true);
								++addedWaypoints;
							} catch(SQLiteConstraintException e) {
								++duplicateWaypoints;
							}
							// Percentage processed so far, counting added and duplicate waypoints:
							// with 4 found and 3 handled, 3f / 4 * 100 gives 75.
							publishProgress((int)((float)(addedWaypoints + duplicateWaypoints) / foundWaypoints * 100));
						}

						// Reached only after every waypoint was tried; any file or parse exception
						// skips it and leaves the result false.
						returnCode = true;
					} catch (FileNotFoundException e) {
						errorMessage = "Found not found";
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						errorMessage = "File not valid GPX doucment";
						e.printStackTrace();
					} catch (IOException e) {
						errorMessage = "Could not open file";
						e.printStackTrace();
					} catch (InvalidWaypointException e) {
						errorMessage = "One or more waypoints appears invalid";
						e.printStackTrace();
					}
				}

				// Metrics are recorded after success and after failure, with whatever counts were
				// reached before an error.
				app.addMetric("Count of new Waypoints from File Import", addedWaypoints);
				app.addMetric("Count of duplicate Waypoints from File Import", duplicateWaypoints);

				return returnCode;
			}


			protected void onPostExecute(Boolean result) {
				spinnerImage.setVisibility(View.INVISIBLE);

				// On success, zero found gives the "none found" text and exactly one added uses
				// the singular. Any other count prints the number, including 0 when every waypoint
				// was a duplicate.
				if(result) {
					//Update text
					if(foundWaypoints == 0) {
						gpsText.setText("No Waypoints were found");
					} else if(addedWaypoints == 1) {
						gpsText.setText("1 new Waypoint added");
					} else {
						gpsText.setText(addedWaypoints + " new Waypoints added");
					}
				} else {
					gpsText.setText("An Error occurred. \n" + errorMessage);
				}
			}

			protected void onProgressUpdate(Integer... progress) {
				progressBar.setProgress(progress[0]);
				gpsText.setText("Adding new Waypoints");
				progressBar.setVisibility(View.VISIBLE);
				spinnerImage.setVisibility(View.INVISIBLE);
			}



		};

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		startTask();

		this.app.getLocalyticsSession().tagEvent("Create Waypoints from File Import");

	}

	private void startTask() {
		gpsText.setText("Parsing file");
		task.execute();
	}

	protected void onDestroy() {
		super.onDestroy();
	}


}
