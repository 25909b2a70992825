/*
 * Declares three runJSONParser overloads that fetch through a WebRequestFetcher: one for a full
 * URL returning a BaseUrlJsonResponse, one taking a position and an int range that reports through
 * a WaypointJsonWebResponseCallback, and one returning an AndroidRace for a race id.
 */
package com.zensaro.client.android.webapi;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.model.AndroidRace;

import java.io.UnsupportedEncodingException;

public interface WebAppManager {

    public BaseUrlJsonResponse runJSONParser(WebRequestFetcher webFetcher, String fullUrl) throws JsonSyntaxException, JsonIOException,
            UnsupportedEncodingException;

    public void runJSONParser(WaypointJsonWebResponseCallback waypointCallback, WebRequestFetcher webFetcher, String URL, double latitude, double longitude,
            int range) throws JsonSyntaxException, JsonIOException, UnsupportedEncodingException;

    public AndroidRace runJSONParser(WebRequestFetcher webFetcher, String URL, String raceId) throws JsonSyntaxException, JsonIOException,
            UnsupportedEncodingException;
}
