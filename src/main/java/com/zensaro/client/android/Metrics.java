/*
 * Keeps a running sum and count per metric name, both guarded by the object's lock, and turns them
 * into mean values as strings. In debug builds each added value is also logged.
 */
package com.zensaro.client.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects numeric metrics for the analytics events; each is reported as the mean of the values
 * added under its name.
 */
public class Metrics {

	private static final String TAG = "Metrics";
	private final boolean isDebugBuild;
	private final Map<String, Double> sums = new HashMap<String, Double>();
	private final Map<String, Integer> counts = new HashMap<String, Integer>();

	public Metrics(boolean isDebugBuild) {
		this.isDebugBuild = isDebugBuild;
	}

	public synchronized void addMetric(String key, float value) {
		Double sum = sums.get(key);
		Integer count = counts.get(key);
		sums.put(key, (sum == null ? 0.0 : sum) + value);
		counts.put(key, (count == null ? 0 : count) + 1);
		if (isDebugBuild) {
			Log.d(TAG, key + ": " + value);
		}
	}

	public synchronized Map<String, String> getResults() {
		Map<String, String> results = new HashMap<String, String>();
		for (Map.Entry<String, Double> e : sums.entrySet()) {
			// Example: values 2 and 3 under one key give sum 5.0 and count 2, so the result is
			// "2.5". Every key in sums also has a count, because addMetric always writes both
			// maps.
			results.put(e.getKey(), String.valueOf(e.getValue() / counts.get(e.getKey())));
		}
		return results;
	}
}
