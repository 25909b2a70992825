/*
 * Sends a race's log events to the race web service as a RaceProgress post, on the AsyncTask
 * background thread. If the application holds no web API URL yet, the task first fetches one from
 * a fixed discovery endpoint and stores it in the application, where every later task finds it.
 * Only then does it post to that base plus "/e". Each web call reports back through nested
 * callbacks, and the outcome is read from the shared result field when doInBackground returns.
 */
package com.zensaro.client.android.raceprogress;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.webapi.BaseUrlJsonResponse;
import com.zensaro.client.android.webapi.WebRequestFetcher;
import com.zensaro.client.android.webapi.WebResponseCallback;
import com.zensaro.model.RaceLogEvent;
import com.zensaro.model.RaceProgress;
import com.zensaro.model.ShortIdJsonResponse;
import com.zensaro.util.GsonWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class RaceProgressAsyncTask extends AsyncTask<List<RaceLogEvent>, Void, Boolean> {
	private static final String	TAG	= RaceProgressAsyncTask.class.getName();
	RaceManagerApplication app;
	WebRequestFetcher fetcher;
	/**
	 * Written by the callbacks: true when the post yields a parsed ShortIdJsonResponse, false on
	 * any failure. It starts null, so null is returned if no callback has set it before
	 * doInBackground returns.
	 */
	Boolean result;

	public RaceProgressAsyncTask(RaceManagerApplication app, WebRequestFetcher fetcher) {
		this.app = app;
		this.fetcher = fetcher;
	}

	@Override
	protected Boolean doInBackground(final List<RaceLogEvent>... events) {
		// Only the first list passed to execute is posted; further arguments are ignored. A failed
		// URL lookup sets result to false and no post is made.
		if (app.getWebApiUrl() == null) {
			this.retrieveBaseUrl(new WebRequestResult() {

				@Override
				public void success() {
					RaceProgressAsyncTask.this.doRacePost(events[0]);
				}


				@Override
				public void failure(String message) {
					result = false;
				}


				@Override
				public void failure(Exception exception) {
					Crashlytics.logException(exception);
					result = false;
				}
			});
		} else {
			this.doRacePost(events[0]);
		}
		return this.result;
	}

	private void doRacePost(final List<RaceLogEvent> events) {
		this.postRace(events, new WebRacePostResult() {
			@Override
			public void success(ShortIdJsonResponse response) {
				result = true;
			}


			@Override
			public void failure(String message) {
				// Plain failure messages are only logged locally, while exceptions go to
				// Crashlytics; both end in false.
				Log.d(RaceProgressAsyncTask.TAG, message);
				result = false;
			}


			@Override
			public void failure(Exception exception) {
				Crashlytics.logException(exception);
				result = false;
			}
		});
	}

	private void retrieveBaseUrl(final WebRequestResult callback) {
		final Gson gson = GsonWrapper.getStandardGson(1.0);

		this.fetcher.doWebRequest("http://api.raceshare.example/1.0", new WebResponseCallback() {
			@Override
			public void valid(String data, String hmac) {
				try {
					BaseUrlJsonResponse response = gson.fromJson(data, BaseUrlJsonResponse.class);
					// The URL text from the JSON becomes a URL kept on the application, so the
					// next task skips this lookup. A malformed URL fails instead of being stored.
					RaceProgressAsyncTask.this.app.setWebApiUrl(new URL(response.getUrl()));
					callback.success();
				} catch (JsonSyntaxException e) {
					callback.failure(e);
				} catch (JsonParseException e) {
					callback.failure(e);
				} catch (MalformedURLException e) {
					callback.failure(e);
				}
			}


			@Override
			public void invalidHmac(String data, String hmac) {
				callback.failure("Response was not signed with valid HMAC");
			}


			@Override
			public void shaError(String error) {
				callback.failure(error);
			}


			@Override
			public void invalidUrl(String url) {
				callback.failure("Invalid URL: " + url);
			}


			@Override
			public void httperror() {
				callback.failure("HTTP Error occured");
			}
		});
	}

	private void postRace(List<RaceLogEvent> events, final WebRacePostResult callback) {
		RaceProgress progress = new RaceProgress(events);

		final Gson gson = GsonWrapper.getStandardGson(1.0);

		// The body is the RaceProgress wrapper serialised with the standard Gson at version 1.0,
		// the same setup used to read the reply.
		this.fetcher.doWebPost(this.app.getWebApiUrl() + "/e", gson.toJson(progress), new WebResponseCallback() {
			@Override
			public void valid(String data, String hmac) {
				try {
					ShortIdJsonResponse response = gson.fromJson(data, ShortIdJsonResponse.class);
					callback.success(response);
				} catch (JsonSyntaxException e) {
					// Syntax errors go on as text and are therefore only logged. Other parse
					// errors go on as exceptions and are reported to Crashlytics.
					callback.failure(e.toString());
				} catch (JsonParseException e) {
					callback.failure(e);
				}
			}


			@Override
			public void invalidHmac(String data, String hmac) {
				callback.failure("Response was not signed with valid HMAC");
			}


			@Override
			public void shaError(String error) {
				callback.failure(error);
			}


			@Override
			public void invalidUrl(String url) {
				callback.failure("Invalid URL: " + url);
			}


			@Override
			public void httperror() {
				callback.failure("HTTP Error occured");
			}
		});

	}

	interface WebRacePostResult {

		void success(ShortIdJsonResponse response);

		void failure(String message);

		void failure(Exception exception);
	}

	interface WebRequestResult {

		void success();

		void failure(String message);

		void failure(Exception exception);
	}

}
