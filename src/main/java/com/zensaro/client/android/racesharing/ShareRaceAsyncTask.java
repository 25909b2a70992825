/*
 * Uploads a locally stored race to the sharing service to get a short code, then offers the
 * resulting link by SMS. doInBackground loads the race for the first uuid into the race field and
 * skips the upload when that race already has an eight-character short code. Otherwise it resolves
 * the web API URL if needed and posts each uuid's race. The post callback writes the returned
 * short id onto the race field and sets result. onPostExecute reads result on the UI thread and
 * either opens the SMS composer or shows a retry notification.
 */
package com.zensaro.client.android.racesharing;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.webapi.BaseUrlJsonResponse;
import com.zensaro.client.android.webapi.WebRequestFetcher;
import com.zensaro.client.android.webapi.WebResponseCallback;
import com.zensaro.model.ShortIdJsonResponse;
import com.zensaro.util.GsonWrapper;

import java.net.MalformedURLException;
import java.net.URL;

public class ShareRaceAsyncTask extends AsyncTask<String, Void, Boolean> {
	private static final String	TAG	= ShareRaceAsyncTask.class.getName();
	/**
	 * The race loaded for uuids[0]. Every successful post, whatever its uuid, writes its short id
	 * to this object.
	 */
	AndroidRace race;
	RaceManagerApplication app;
	WebRequestFetcher fetcher;
	/**
	 * Starts null and is set only by callbacks; onPostExecute treats null the same as false.
	 */
	Boolean result;

	public ShareRaceAsyncTask(RaceManagerApplication app, WebRequestFetcher fetcher) {
		this.app = app;
		this.fetcher = fetcher;
	}

	@Override
	protected Boolean doInBackground(final String... uuids) {
		this.app.showSharingNotification(app.getContext().getString(R.string.starting_race_sharing),
				"Race Sharing", "Connecting to raceshare.example", true);

		this.race = this.app.getDB().fetchRace(uuids[0]);

		// Race already has a short code, nothing to post
		if ((this.race != null) && (this.race.getShortcode() != null) && (this.race.getShortcode().length() == 8)) {
			// Returning true sends onPostExecute straight to the SMS step with the stored short
			// code. A missing race, or a code of any other length, goes on to the post.
			return true;
		}

		if (this.app.getWebApiUrl() == null) {
			this.retrieveBaseUrl(new WebRequestResult() {
				@Override
				public void success() {
					for (String uuid : uuids) {
						ShareRaceAsyncTask.this.doRacePost(uuid);
					}
				}


				@Override
				public void failure(String message) {
					result = false;
				}
			});
		} else {
			// This short-code notification appears only on this branch; after a fresh URL lookup
			// the connecting message stays.
			this.app.showSharingNotification(app.getContext().getString(R.string.starting_race_sharing),
					"Race Sharing", "Requesting race Short Code", true);
			for (String uuid : uuids) {
				this.doRacePost(uuid);
			}
		}

		return this.result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (Boolean.TRUE.equals(result)) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// The context comes from the application rather than an activity, and Android requires
			// the new-task flag to start an activity from such a context.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The message body is the mobile race link ending in the race's short code.
			sendIntent.putExtra("sms_body", "http://m.raceshare.example/r/" + this.race.getShortcode());
			sendIntent.setType("vnd.android-dir/mms-sms");
			this.app.getContext().startActivity(sendIntent);
			this.app.cancelSharingNotification();
		} else {
			this.app.showSharingNotification(app.getContext().getString(R.string.starting_race_sharing),
					"Race Sharing", "Waiting to retry Race Sharing", true);
		}
	}

	private void doRacePost(String uuid) {
		this.postRace(uuid, new WebRacePostResult() {

			@Override
			public void success(ShortIdJsonResponse response) {
				// A reply without a short id or uuid leaves result untouched, so unless an earlier
				// post succeeded the task ends as a failure. The uuid is only checked for presence
				// and is not compared with the race.
				if ((response == null) || (response.getShortId() == null) || (response.getUuid() == null)) {
					Log.d(TAG, "Did not valid JSON back from race post. Short: "
							+ (response != null ? response.getShortId() : null) + " :: uuid: "
							+ (response != null ? response.getUuid() : null));
					app.showSharingNotification(app.getContext().getString(R.string.starting_race_sharing),
							"Race Sharing", "Requesting race Short Code", false);
					return;
				}
				if (race != null) {
					race.setShortcode(response.getShortId());
					// Persisting keeps the short code, so the next share of this race takes the
					// early return in doInBackground.
					race.persist(app.getDB(), true);
					result = true;
					app.showSharingNotification(app.getContext().getString(R.string.starting_race_sharing),
							"Race Sharing", "Sucess. Click to send SMS", false);
				} else {
					Log.d(TAG, "Did not get race from DB. Short: " + response.getShortId() + " :: uuid: "
							+ response.getUuid());
					result = false;
				}
			}


			@Override
			public void failure(String message) {
				Log.d(TAG, message);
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
					ShareRaceAsyncTask.this.app.setWebApiUrl(new URL(response.getUrl()));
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

	private void postRace(String uuid, final WebRacePostResult callback) {

		// The race is read from the database again by uuid rather than taken from the race field.
		// It is serialised with the standard Gson at version 1.0 and posted to the base URL plus
		// "/r".
		AndroidRace r = this.app.getDB().fetchRace(uuid);
		final Gson gson = GsonWrapper.getStandardGson(1.0);

		this.fetcher.doWebPost(this.app.getWebApiUrl() + "/r", gson.toJson(r), new WebResponseCallback() {
			@Override
			public void valid(String data, String hmac) {
				try {
					ShortIdJsonResponse response = gson.fromJson(data, ShortIdJsonResponse.class);
					callback.success(response);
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

	interface WebRacePostResult {

		void success(ShortIdJsonResponse response);

		void failure(String message);
	}

	interface WebRequestResult {

		void success();

		void failure(String message);
	}

}
