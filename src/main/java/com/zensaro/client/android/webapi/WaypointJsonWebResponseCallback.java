package com.zensaro.client.android.webapi;

/**
 * The callback for a waypoint search on the web API.
 */
public interface WaypointJsonWebResponseCallback extends WebResponseCallback {
}
