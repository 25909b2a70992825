/*
 * Converts AndroidRace objects to and from JSON with a Gson set up for a given version, and lists
 * the races whose state marks them as waiting for download.
 */
package com.zensaro.client.android.racesharing;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.gson.policy.OverrideWithAndroidVersionExclusionStrategy;
import com.zensaro.gson.serialiser.MyCalendarSerializer;

import java.util.ArrayList;
import java.util.Calendar;

public class Receiver {

	/**
	 * A new Gson is built on every call. Only fields marked with Expose are written or read,
	 * Calendar values go through MyCalendarSerializer, and the version makes Gson skip fields
	 * whose Since or Until annotations exclude it.
	 */
	public Gson getGsonBuilder(double Version) {
		ExclusionStrategy e = new OverrideWithAndroidVersionExclusionStrategy();
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setExclusionStrategies(e)
				.registerTypeAdapter(Calendar.class, new MyCalendarSerializer())
				.setVersion(Version) // This alters the exclusion policy based on
										// the version.
				.create();
	}

	public AndroidRace decode(String json, double Version) {
		return this.getGsonBuilder(Version).fromJson(json, AndroidRace.class);
	}

	public String encode(AndroidRace r, double Version) {
		return this.getGsonBuilder(Version).toJson(r);
	}
	
	public ArrayList<String> getListOfRacesToDownload(DbUtility db) {
		// State 5: races waiting to be downloaded
		return db.getRacesWithState(AndroidRace.RACE_STATUS_AUTHD);
	}
}
