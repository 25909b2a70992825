package com.zensaro.client.android.application;

import android.database.Cursor;
import android.location.Location;

import com.zensaro.client.android.exception.LocationUnavailableException;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.model.MapItem;
import com.zensaro.model.Waypoint;

import java.util.ArrayList;
import java.util.Date;

/**
 * RaceManager is the primary broker among those things helpful in congregating the
 * navigational elements of sailboat racing, for example, the collection of position
 * reports and derivation of elements of performance based on their analysis, evaluation
 * and understanding the time evolution of information of navigational significance such
 * as speed over ground, course over ground, the condition of deviance in direction one
 * is heading from a waypoint, etc..
 * 
 */
public interface RaceManager {
	/**
	 * Keys 0 to 13 are distinct and consecutive, so they can index an array of length 14. SOG and
	 * COG sit between the mark keys, so new keys should start at 14 to keep the existing values
	 * unchanged.
	 */
	public static final int MARK_BEARING_KEY = 0;
	public static final int MARK_BEARING_SYMBOL_KEY = 1;
	public static final int MARK_DISTANCE_KEY = 2;
	public static final int MARK_DISTANCE_SYMBOL_KEY = 3;
	public static final int MARK_NAME_KEY = 4;
	public static final int MARK_ROUNDING_KEY = 5;
	public static final int MARK_VMG_KEY = 6;
	public static final int MARK_TTL_KEY = 7;
	public static final int SOG_KEY = 8;
	public static final int COG_KEY = 9;
	public static final int MARK_DISTANCE_SYMBOL_SHORT_KEY = 10;
	public static final int MARK_VMG_SYMBOL_KEY = 11;
	public static final int MARK_SOG_SYMBOL_KEY = 12;
	public static final int MARK_COG_SYMBOL_KEY = 13;
	
	/** Set the current race to be handled.
	 * 
	 * @param race - The race to be associated with the current active
	 * instance of RaceManager
	 */
	public abstract void setRace(AndroidRace race);
	
	/** Set the current race to be handled, from its uuid.
	 *
	 * @param raceUuid - the uuid of the race to be associated with the current active
	 * instance of RaceManager
	 *
	 * @see #setRace(AndroidRace)
	 */
	public abstract void setRace(String raceUuid);

	/** Add a mark to the current race.
	 *
	 * @param markName the name of the mark in this instance of the race
	 * @param wp the waypoint for this mark
	 * @return true if the mark is added successfully 
	 *
	 * @see AndroidMark
	 * @see #addMark(long, String, char)
	 */
	public abstract boolean addMark(String markName, AndroidWaypoint wp);
	
	/**
	 * Update the mark with the specified id.
	 *
	 * @param id the id
	 * @param legNumber the leg of the mark to replace, or a MarkNumberResolver line-end number
	 *
	 * @return true if the mark is updated successfully
	 *
	 * @see AndroidRace
	 */
	public boolean updateMark(long id, int legNumber);
	
	/**
	 * This method adds the current position as a mark.
	 *
	 * @param id the id
	 * @param rounding the rounding of the mark
	 * @param type the type of mark to add
	 */
	public abstract void addMark(long id, String rounding, char type);

	/**
	 * This method adds the current position as a start mark.
	 *
	 * @param id the id
	 * @param rounding the line end, "pl" or "sl"
	 */
	public abstract void addStartMark(long id, String rounding);

	/**
	 * This method adds the current position as a finish mark.
	 *
	 * @param id the id
	 * @param rounding the line end, "pl" or "sl"
	 */
	public abstract void addFinishMark(long id, String rounding);

	/**
	 * Remove a mark from the race.
	 *
	 * @param position the position of the mark to remove
	 *
	 * @return returns the mark that was removed or null if no mark was removed
	 */
	public abstract AndroidMark removeMark(int position);

	/** Notify any registered listeners that the race has changed.
	 *
	 * @see RaceManager#registerAsRaceChangeListener(RaceChangeListener)
	 */
	public abstract void notifyRaceChangeListeners();

	/**
	 * Register a RaceChangeListener.
	 * Intended to be called by any UI component that is using this RaceManager
	 *
	 * @param l the l
	 *
	 * @see RaceManager#unRegisterAsRaceChangeListener(RaceChangeListener)
	 * @see RaceManager#notifyRaceChangeListeners()
	 * @see RaceChangeListener
	 */
	public abstract void registerAsRaceChangeListener(final RaceChangeListener l);

	/**
	 * Un register as race change listener.
	 *
	 * @param l the l
	 *
	 * @see RaceManager#registerAsRaceChangeListener(RaceChangeListener)
	 */
	public abstract void unRegisterAsRaceChangeListener(final RaceChangeListener l);
	
	/**
	 * Register as leg change listener.
	 *
	 * @param l the l
	 */
	public abstract void registerAsLegListener(final RaceLegChangeListener l);
	
	/**
	 * Un register as leg change listener.
	 *
	 * @param l the l
	 */
	public abstract void unRegisterAsLegListener(final RaceLegChangeListener l);

	/**
	 * Set the current leg.  The leg must be within the range of begin >= leg but
	 * less than count = getMarkListLength() minus 1.
	 *
	 * @param leg
	 * @return true if the leg is set successfully
	 *
	 * @see RaceManager#getMarkListLength()
	 */
	public abstract boolean setCurrentLeg(int leg);

	/**
	 * The leg indicates how far the person has made it around a race.
	 * The beginning leg is 0.
	 *
	 * @return current leg
	 *
	 * @see RaceManager#incrementLeg()
	 */
	public abstract int getCurrentLeg();
	
	/**
	 * Gets the current leg number symbol.
	 *
	 * @return the current leg number symbol
	 */
	public abstract CharSequence getCurrentLegNumberSymbol();
	
	/**
	 * Increment the leg number so as to be able to navigate to the next mark.
	 * This may be useful for advancing to a mark when the mark isn't available because of
	 * not having a GPS fix or to get back on track when off track.
	 *
	 * @see RaceManager#getCurrentLeg()
	 */
	public abstract void incrementLeg();
	
	/**
	 * Reorder mark.
	 *
	 * @param fromPosition the from position
	 * @param toPosition the to position
	 */
	public abstract void reorderMarkPosition(int fromPosition, int toPosition);
	
	/**
	 * Add a location to the array that is used to calculate the speed over ground
	 * and course over ground information. Maintains a FIFO list to calculate speed and
	 * heading.
	 *
	 * @param l the last GPS location
	 *
	 * @see Location
	 */
	public abstract void addLocation(Location l);

	/**
	 * Gets the distance to current leg.
	 *
	 * @return the distance to current leg, could be meters or nautical miles
	 * depending on how the person wants to have it displayed
	 * @throws LocationUnavailableException 
	 */
	public abstract float getDistanceToCurrentMark() throws LocationUnavailableException;
	
	/**
	 * Gets the next mark.  Returns the end of the start line if it isn't yet passed, returns the end of the
	 * finish line if the start line is passed, then returns the end of each mark sequentially until
	 * the finish line is passed.  If the finish line is passed null is returned.  If there is an error
	 * the last mark should be returned.
	 *
	 * @return the next mark or null if there is either an error or the finish line is passed.
	 */
	public abstract MapItem getNextMark();
	
	/**
	 * Checks the next two leg marks to see if the previous starting midway point is the closest or
	 * the first leg is.
	 *
	 * @return the start midway point
	 */
	public abstract Waypoint getStartMidwayPoint();

	/**
	 * Gets the number of marks in the race.
	 */
	public abstract int getMarkListLength();
	
	/**
	 * Checks if is start line set.
	 *
	 * @return true, if is start line set
	 */
	public abstract boolean isStartLineSet();
	
	/**
	 * Checks if is finish line set.
	 *
	 * @return true, if is finish line set
	 */
	public abstract boolean isFinishLineSet();

	/**
	 * Gets the start line as a List.
	 *
	 * @return the start line as list
	 */
	public abstract ArrayList<AndroidMark> getStartLineAsList();
	
	/**
	 * Gets the finish line as a List.
	 *
	 * @return the finish line as list
	 */
	public abstract ArrayList<AndroidMark> getFinishLineAsList();

	/**
	 * Gets the mark at the specified position as an array of type string.
	 *
	 * @param pos the pos
	 * @return the mark at
	 * @throws LocationUnavailableException 
	 */
	public abstract String[] getMarkInformation(int pos) throws LocationUnavailableException;
	
	/**
	 * Gets the empty mark information. This is the values of use to populate a mark when someone wants
	 * to start adding a new mark.
	 *
	 * @return the empty mark information formatted to symbols
	 */
	public abstract String[] getEmptyMarkInformation();;

	/**
	 * Marks the race as finished.
	 */
	public abstract void setRaceAsFinished();
	
	/**
	 * Start race.
	 *
	 * @param startTime the time to set the race start
	 */
	public abstract void setRaceStart(Date startTime);
	
	/**
	 * Creates a new race and sets it as the current race.
	 *
	 * @return true if the race is created and set passed
	 */
	public abstract boolean createNewRace();

	/**
	 * Persist the race to the data source.
	 */
	public abstract void persistRace();
	
	/**
	 * Persist the race to the data source if persistRace is true, otherwise discard changes.
	 *
	 * @param persistRace should the race be persisted
	 */
	public abstract void persistRace(boolean persistRace);

	/**
	 * Delete the race specified by uuid.
	 *
	 * @param raceId the race uuid
	 * @return if the race was successfully deleted
	 */
	public abstract boolean deleteRace(String raceId);

	/**
	 * Copies a source race and makes it the currently selected RaceManager.
	 *
	 * @param raceUuid the uuid of the race to copy
	 * @param prefix the text added after the copied name
	 * @param suffix the text after the copy number
	 * @return the race
	 */
	public abstract AndroidRace copyToNewRace(String raceUuid, String prefix, String suffix);
	
	/**
	 * Gets the current race.
	 *
	 * @return AndroidRace returns the current race
	 */
	public abstract AndroidRace getCurrentRace();

	/**
	 * Load and return an Cursor from all races.
	 *
	 * @return Cursor - cursor should have three columns: race row id, Name, Description
	 */
	public abstract Cursor fetchRace();

	/**
	 * The time we last had an update.
	 *
	 * @return - return an int value in seconds representing how long it's been since we had a position update
	 */
	public abstract int secondsSinceLastUpdate();


}
