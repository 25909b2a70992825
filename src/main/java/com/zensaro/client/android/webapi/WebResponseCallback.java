/*
 * Receives the outcome of a web request, with one method for each kind of result.
 */
package com.zensaro.client.android.webapi;

public interface WebResponseCallback {

    public void invalidUrl(String url);

    public void valid(String response, String hash);

    public void invalidHmac(String response, String hash);

    public void httperror();

    public void shaError(String error);
}
