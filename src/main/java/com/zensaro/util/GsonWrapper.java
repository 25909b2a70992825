/*
 * Builds a new Gson on each call; the same settings apply to both writing and parsing.
 */
package com.zensaro.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zensaro.gson.policy.OverrideWithAndroidVersionExclusionStrategy;
import com.zensaro.gson.serialiser.MyCalendarSerializer;

import java.util.Calendar;

/**
 * The Gson set-up for talking to the web API.
 */
public class GsonWrapper {

	/**
	 * Writes and reads only @Expose fields up to the given API version, leaves out what the
	 * Android classes override, and writes calendars in ProjectConstants.STANDARD_DATE_FORMAT.
	 */
	public static Gson getStandardGson(double version) {
		// A hierarchy adapter, unlike a plain type adapter, also catches Calendar subclasses such
		// as GregorianCalendar; e.g. version 1.0 keeps fields marked @Since(1.0).
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.setExclusionStrategies(new OverrideWithAndroidVersionExclusionStrategy())
				.registerTypeHierarchyAdapter(Calendar.class, new MyCalendarSerializer())
				.setVersion(version).create();
	}
}
