package com.zensaro.client.android.exception;

/**
 * Checked exception for an unavailable location that also records the name of the mark involved;
 * each constructor takes that mark name, optionally with a message and cause.
 */
public class LocationUnavailableWithExtraInfoException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private String markName;

	public LocationUnavailableWithExtraInfoException(String markName) {
		super();
		this.markName = markName;
	}

	public LocationUnavailableWithExtraInfoException(String msg, String markName) {
		super(msg);
		this.markName = markName;
	}

	public LocationUnavailableWithExtraInfoException(String msg, Throwable t, String markName) {
		super(msg, t);
		this.markName = markName;
	}

	
}
