/*
 * Results come back through the callback, not a return value, so they may arrive after the call
 * returns.
 */
package com.zensaro.client.android.webapi;

/**
 * Fetches from the web API and tells the callback how the signed response turned out.
 */
public interface WebRequestFetcher {

    public void doWebRequest(String url, WebResponseCallback callback);

    public void doWebPost(String url, String data, WebResponseCallback callback);
}
