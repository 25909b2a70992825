/*
 * Implements WebAppManager with empty methods. The full-URL and race-id overloads return null
 * without using their arguments, and the position overload returns without calling its callback.
 * Callers therefore get either null or no result at all.
 */
package com.zensaro.client.android.webapi;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.zensaro.client.android.model.AndroidRace;

import java.io.UnsupportedEncodingException;

public class WebAppManagerImpl implements WebAppManager {

    @Override
    public void runJSONParser(WaypointJsonWebResponseCallback waypointCallback, WebRequestFetcher webFetcher, String URL, double latitude,
            double longitude, int range) throws JsonSyntaxException, JsonIOException, UnsupportedEncodingException {

    }

    @Override
    public BaseUrlJsonResponse runJSONParser(WebRequestFetcher webFetcher, String fullUrl) throws JsonSyntaxException, JsonIOException,
            UnsupportedEncodingException {
        return null;
    }

    @Override
    public AndroidRace runJSONParser(WebRequestFetcher webFetcher, String URL, String raceId) throws JsonSyntaxException, JsonIOException,
            UnsupportedEncodingException {
        return null;
    }

}
