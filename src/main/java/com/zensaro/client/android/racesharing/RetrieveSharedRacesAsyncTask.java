/*
 * Downloads shared races by short id and stores them in the local database on a background thread.
 * If the application has no web API URL, one is first fetched from a fixed discovery endpoint and
 * stored in the application. Each short id in the first list is then requested from that base plus
 * "/r/" and the short id. Each downloaded race is merged with any local race that has the same
 * short code before it is persisted.
 */
package com.zensaro.client.android.racesharing;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.webapi.BaseUrlJsonResponse;
import com.zensaro.client.android.webapi.WebRequestFetcher;
import com.zensaro.client.android.webapi.WebResponseCallback;
import com.zensaro.util.GsonWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class RetrieveSharedRacesAsyncTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
	private static final String	TAG	= RetrieveSharedRacesAsyncTask.class.getName();
	RaceManagerApplication app;
	WebRequestFetcher fetcher;
	/**
	 * Starts true and is only ever set to false by a failure callback. A single failed race or URL
	 * lookup therefore makes the whole run report false, while an empty list reports true.
	 */
	Boolean result = true;

	public RetrieveSharedRacesAsyncTask(RaceManagerApplication app, WebRequestFetcher fetcher) {
		this.app = app;
		this.fetcher = fetcher;
	}

	@Override
	protected Boolean doInBackground(final ArrayList<String>... shortIds) {
		if (this.app.getWebApiUrl() == null) {
			this.retrieveBaseUrl(new WebRequestResult() {

				@Override
				public void success() {
					// Races are requested one after another, and a failure on one does not stop
					// the rest.
					for (String shortId : shortIds[0]) {
						RetrieveSharedRacesAsyncTask.this.doRaceHttpRequest(shortId);
					}
				}


				@Override
				public void failure(String message) {
					result = false;
				}
			});
		} else {
			for (String shortId : shortIds[0]) {
				this.doRaceHttpRequest(shortId);
			}
		}
		return this.result;
	}

	private void doRaceHttpRequest(String shortId) {
		this.retrieveRace(shortId, new WebRaceRequestResult() {
			@Override
			public void success(AndroidRace race) {
				AndroidRace existingRace = RetrieveSharedRacesAsyncTask.this.app.getDB().fetchRaceWithShortId(
						race.getShortcode());

				// When the race already exists locally, its local uuid and database id are copied
				// onto the downloaded copy, so that copy carries the local identity when
				// persisted. A race not seen before is persisted as it arrived.
				if (existingRace != null) {
					race.setUuid(existingRace.getUuid());
					// Keep the local status, raised to at least downloaded
					race.setStatus(Math.max(existingRace.getStatus(), AndroidRace.RACE_STATUS_DOWNLOADED));
					race.setId(existingRace.getId());
					race.setMarksUpdated();
					race.persist(RetrieveSharedRacesAsyncTask.this.app.getDB(), true);
				} else {
					race.persist(RetrieveSharedRacesAsyncTask.this.app.getDB(), true);
				}
			}


			@Override
			public void failure(String message) {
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
					// Only syntax errors and malformed URLs are caught here, and both become
					// failure messages, since this task's WebRequestResult has no exception
					// variant.
					BaseUrlJsonResponse response = gson.fromJson(data, BaseUrlJsonResponse.class);
					RetrieveSharedRacesAsyncTask.this.app.setWebApiUrl(new URL(response.getUrl()));
					callback.success();
				} catch (JsonSyntaxException e) {
					callback.failure(e.toString());
				} catch (MalformedURLException e) {
					callback.failure(e.toString());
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

	private void retrieveRace(String shortId, final WebRaceRequestResult callback) {
		final Gson gson = GsonWrapper.getStandardGson(1.0);

		// The base URL's string form is followed by "/r/" and the short id, which is appended as
		// it is, without encoding.
		this.fetcher.doWebRequest(this.app.getWebApiUrl() + "/r/" + shortId, new WebResponseCallback() {
			@Override
			public void valid(String data, String hmac) {
				try {
					AndroidRace race = gson.fromJson(data, AndroidRace.class);
					callback.success(race);
				} catch (JsonSyntaxException e) {
					callback.failure(e.toString());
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

	interface WebRaceRequestResult {

		void success(AndroidRace race);

		void failure(String message);
	}

	interface WebRequestResult {

		void success();

		void failure(String message);
	}

}
