/*
 * Gson-exposed wrapper for a list of race log events, stored and returned as the same reference.
 * The list is null after the no-argument constructor.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class RaceProgress {

	@Expose
	List<RaceLogEvent> events;

	public RaceProgress(){ }

	public RaceProgress(List<RaceLogEvent> list){
		this.events = list;
	}

	public List<RaceLogEvent> getEvents() {
		return events;
	}

	public void setEvents(List<RaceLogEvent> events) {
		this.events = events;
	}

}
