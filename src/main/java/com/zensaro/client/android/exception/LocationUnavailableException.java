/*
 * Checked exception raised when a location cannot be obtained, with the usual message and cause
 * constructors.
 */
package com.zensaro.client.android.exception;

public class LocationUnavailableException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public LocationUnavailableException() {
		
	}

	public LocationUnavailableException(String msg) {
		super(msg);
	}

	public LocationUnavailableException(String msg, Throwable t) {
		super(msg,t);
	}

}
