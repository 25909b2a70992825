/*
 * Gson fills url because it is @Expose; getUrl returns null when the answer lacks it.
 */
package com.zensaro.client.android.webapi;

import com.google.gson.annotations.Expose;

/**
 * The web API's answer naming the base URL that the later requests go to.
 */
public class BaseUrlJsonResponse {

    @Expose
    private String url;

    public String getUrl() {
        return url;
    }
}
