/*
 * Race mark placed at a waypoint, with a rounding code and a one-character type. The setters
 * normalise both to known constants or reset them to the unknown values. Only the waypoint,
 * rounding and type are exposed to Gson; the id and arrival time are not.
 */
package com.zensaro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.Since;

import java.util.Date;

public class Mark {
	private Date timeArrived;
	@Expose
	@Since(1.0)
	private Waypoint waypoint;
	private long _id = 0;
	@Expose
	@Since(1.0)
	private String rounding = UNKNOWN_ROUNDING;

	@Expose
	@Since(1.0)
	private String type = String.valueOf(MARK_TYPE_UNKNOWN);


	public Waypoint getWaypoint() {
		return waypoint;
	}

	public void setWaypoint(Waypoint waypoint) {
		this.waypoint = waypoint;
	}

	public Date getTimeArrived() {
		return timeArrived;
	}

	public void setTimeArrived(Date timeArrived) {
		this.timeArrived = timeArrived;
	}

	/**
	 * Only the first character of type counts, so "Start" gives 'S', and a null or empty type
	 * becomes MARK_TYPE_UNKNOWN. rounding must not be null, because setRounding calls equals on
	 * it.
	 */
	public static Mark create(long id, Waypoint wayPoint, String rounding,String type) {
		Mark m = new Mark();
		m.setId(id);
		m.setWaypoint(wayPoint);
		m.setRounding(rounding);
		try {
			m.setType(type.charAt(0));
		} catch (IndexOutOfBoundsException e) {
			m.setType(MARK_TYPE_UNKNOWN);
		} catch (NullPointerException e){
			m.setType(MARK_TYPE_UNKNOWN);
		}
		return m;
	}

	public void setRounding(String r) {
		// Matches are exact and case-sensitive, so "P" or "port" become UNKNOWN_ROUNDING.
		if (r.equals(PORT_ROUNDING)) {
			this.rounding = PORT_ROUNDING;
		} else if (r.equals(STARBOARD_ROUNDING)) {
			this.rounding = STARBOARD_ROUNDING;
		} else if (r.equals(PORT_LEAVE)) {
			this.rounding = PORT_LEAVE;
		} else if (r.equals(STARBOARD_LEAVE)) {
			this.rounding = STARBOARD_LEAVE;
		}
		else
			this.rounding = UNKNOWN_ROUNDING;
	}

	public void setId(long id) {
		this._id = id;
	}

	public long getId() {
		return _id;
	}

	@Override
	public String toString() {
		return waypoint.getName();
	}

	public String getRounding() {
		return rounding;
	}

	public char getType() {
		// setType and the field initializer each store exactly one character.
		return type.charAt(0);
	}

	public void setType(char typeCode) {
		if (typeCode==MARK_TYPE_START) {
			type = String.valueOf(MARK_TYPE_START);
		} 
		else if (typeCode==MARK_TYPE_FINISH) {
			type = String.valueOf(MARK_TYPE_FINISH);
		} 
		else if(typeCode==MARK_TYPE_MARK){
			type = String.valueOf(MARK_TYPE_MARK);
		}
		else {
			type = String.valueOf(MARK_TYPE_UNKNOWN);
		}
	}

	public static final char MARK_TYPE_MARK ='M';
	public static final char MARK_TYPE_FINISH = 'F';
	public static final char MARK_TYPE_START = 'S';
	public static final char MARK_TYPE_UNKNOWN = 'U';
	public final static String PORT_ROUNDING = "p";
	public final static String STARBOARD_ROUNDING = "s";
	public final static String PORT_LEAVE = "pl";
	public final static String STARBOARD_LEAVE = "sl";
	public final static String ROUNDING = "ROUNDING";
	public static final String UNKNOWN_ROUNDING = "";

}
