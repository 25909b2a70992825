package com.zensaro.client.android.model;

/**
 * Holds waypoint, finishline or startline metadata for map marker items 
 */
public class MapMark {
	/**
	 * markNumber is "S", "F", or the 1-based mark position as text.
	 */
	public MapMark(String markNumber, int roundingResId) {
		this.markNumber = markNumber;
		this.roundingResId = roundingResId;
	}
	
	public String markNumber;
	public int roundingResId;
}
