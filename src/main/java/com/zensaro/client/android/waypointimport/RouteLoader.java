/*
 * Background task that reads wpt elements from a stream with an XmlPullParser and returns one
 * AndroidWaypoint per wpt, built from its lat, lon and description attributes. Child elements and
 * text are ignored, and the other overrides only log.
 */
package com.zensaro.client.android.waypointimport;

import android.os.AsyncTask;
import android.util.Log;

import com.zensaro.client.android.model.AndroidWaypoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * This class is used from within a thread to fetch route waypoints given a gpx
 * InputStream
 */
class RouteLoader extends AsyncTask<InputStream, String, List<AndroidWaypoint>> {

	private int wptCounter;
	private String TAG = RouteLoader.class.getName();

	@Override
	protected List<AndroidWaypoint> doInBackground(java.io.InputStream... params) {
		ArrayList<AndroidWaypoint> waypoints = new ArrayList<AndroidWaypoint>();
		InputStream text;
		try {
			// Only the first stream passed to execute is read; with none, the index fails and the
			// catch below returns the empty list.
			text = params[0];

			XmlPullParserFactory parserCreator;

			parserCreator = XmlPullParserFactory.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(text, null);
			publishProgress("Parsing XML...");
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					// After a wpt, control falls through into the TEXT case, whose break ends the
					// switch.
					if (parser.getName().compareTo("wpt") == 0) {
						wptCounter++;
						double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
						double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
						// Null when the attribute is absent; it is passed to the waypoint as is.
						String wptDescription = parser.getAttributeValue(null, "description");

						waypoints.add(new AndroidWaypoint(wptDescription, "", lat, lon));

						Log.i(TAG, "wptCounter " + " " + "latitude=" + String.valueOf(lat) + " " + "longitude="
								+ String.valueOf(lon) + " " + wptDescription);
					}
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				parserEvent = parser.next();
			}

			return waypoints;
		} catch (Exception e) {
			Log.i("RouteLoader", "Failed in parsing XML", e);
		}
		return waypoints;
	}

	@Override
	protected void onCancelled() {
		Log.i("RouteLoader", "GetRoute task Cancelled");
	}

	protected void onPostExecute(String result) {
		Log.i(TAG, "Route data transfer complete");

	}

	@Override
	protected void onPreExecute() {
		Log.i(TAG, "Ready to load URL");
	}

	@Override
	protected void onProgressUpdate(String... values) {

		super.onProgressUpdate(values);
	}
}
