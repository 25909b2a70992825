/*
 * Race record holding identifiers, name, start and finish times, the four marks of the start and
 * finish lines, and a boat. Fields marked Expose are the ones Gson writes when it honours that
 * annotation, and finish time and boat are not among them. The line marks also carry
 * OverrideWithAndroidVersion, so the matching exclusion strategy drops them.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;
import com.zensaro.annotation.OverrideWithAndroidVersion;

import java.util.Calendar;
import java.util.Date;

public class Race {

	/**
	 * Numeric status codes; this class has no status field of its own.
	 */
	public static final int RACE_STATUS_NEW=0;
	public static final int RACE_STATUS_AUTHD=5;
	public static final int RACE_STATUS_UPLOADING=15;
	public static final int RACE_STATUS_DOWNLOADING=10;
	public static final int RACE_STATUS_DOWNLOADED=12;
	public static final int RACE_STATUS_SHARED=20;


	@Expose
	private String shortcode;
	@Expose
	private String uuid;
	@Expose
	private String name;
	@Expose
	protected Calendar startTime=null;
	protected Calendar finishTime=null;
	@Expose
	@OverrideWithAndroidVersion
	private Mark startLinePort;
	@Expose
	@OverrideWithAndroidVersion
	private Mark startLineStarboard;
	@Expose
	@OverrideWithAndroidVersion
	private Mark finishLinePort;
	@Expose
	@OverrideWithAndroidVersion
	private Mark finishLineStarboard;
	private Boat boat;

	public Calendar getStartTime() {
		return startTime;
	}

	/**
	 * Stores the given Calendar itself rather than a copy, so later changes to it also change the
	 * race's start time.
	 */
	public void setStartTime(Calendar calendar) {
		this.startTime = calendar;
	}

	/**
	 * Reuses the existing Calendar when there is one, so any caller holding it from getStartTime
	 * sees the change. A new Calendar starts in the default time zone and locale.
	 */
	public void setStartTime(Date now) {
		if (startTime == null) {
			startTime = Calendar.getInstance();
		}
		getStartTime().setTime(now);

	}

	public Mark getStartLinePort() {
		return startLinePort;
	}

	public void setStartLinePort(Mark startLinePort) {
		this.startLinePort = startLinePort;
	}

	public Mark getStartLineStarboard() {
		return startLineStarboard;
	}

	public void setStartLineStarboard(Mark startLineStarboard) {
		this.startLineStarboard = startLineStarboard;
	}

	public void setName(String name) {
		this.name = name;		
	}

	public String getName(){
		return name;
	}

	public Calendar getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Calendar finishTime) {
		this.finishTime=finishTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getShortcode() {
		return shortcode;
	}

	public void setShortcode(String shortcode) {
		this.shortcode = shortcode;
	}

	public Mark getFinishLinePort() {
		return finishLinePort;
	}

	public void setFinishLinePort(Mark finishLinePort) {
		this.finishLinePort = finishLinePort;
	}

	public Mark getFinishLineStarboard() {
		return finishLineStarboard;
	}

	public void setFinishLineStarboard(Mark finishLineStarboard) {
		this.finishLineStarboard = finishLineStarboard;
	}

	public Boat getBoat() {
		return boat;
	}

	public void setBoat(Boat boat) {
		this.boat = boat;
	}

}
