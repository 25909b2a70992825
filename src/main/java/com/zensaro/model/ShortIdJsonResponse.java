/*
 * Both fields are @Expose for Gson and stay null when the answer omits them.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;

/**
 * The web API's answer to a posted race or race progress: the race's short id and its uuid.
 */
public class ShortIdJsonResponse {

	@Expose
	private String shortId;
	@Expose
	private String uuid;

	public String getShortId() {
		return shortId;
	}

	public String getUuid() {
		return uuid;
	}
}
