/*
 * Declares the column names, a join clause and the operations for the local store of waypoints,
 * race marks, races and race log entries, so callers build and read cursors by these names instead
 * of literal strings. Races can be looked up by row id, UUID or short id, and marks are tied to a
 * race through its UUID. Lists come back as raw Cursors for list views, while single rows come
 * back as model objects such as AndroidRace and AndroidWaypoint. RaceEventLogger writes each
 * stored position through addLogEntry.
 */
package com.zensaro.client.android.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;

import com.zensaro.client.android.application.RaceManagerApplicationImpl;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.RaceLogEvent;
import com.zensaro.model.Waypoint;

import java.util.ArrayList;

public interface DbUtility {

    /**
     * Four negative codes for the start and finish line ends; their values differ from the -2 to
     * -5 leg codes that MarkNumberResolver returns.
     */
    public static final int MARK_START_PORT = -13;

    public static final int MARK_START_STARBOARD = -12;

    public static final int MARK_FINISH_PORT = -11;

    public static final int MARK_FINISH_STARBOARD = -10;
    /**
     * Each table's row id column is named "_id", the name Android's CursorAdapter requires, so
     * cursors from the fetch methods can back list adapters.
     */
    public static final String KEY_WP_ROWID = "_id";
    public static final String KEY_WP_SET = "set_name";
    public static final String KEY_WP_SHARED = "shared";

    public static final String KEY_WP_NAME = "name";

    public static final String KEY_WP_LAT = "lat";

    public static final String KEY_WP_LONG = "long";

    public static final String KEY_WP_LAT_HMS = "lat_hms";

    public static final String KEY_WP_LONG_HMS = "long_hms";

    public static final String KEY_WP_SYM = "symbol";

    public static final String KEY_MARK_ROWID = "_id";

    /**
     * Same column name as KEY_RACE_UUID: a mark row carries its race's UUID, which is the key that
     * insertRaceMark and fetchRaceMarksAsCursor take.
     */
    public static final String KEY_MARK_UUID = "race_uuid";

    public static final String KEY_MARK_NUMBER = "mark_number";

    public static final String KEY_MARK_NAME = "mark_name";

    public static final String KEY_MARK_LAT = "mark_lat";

    public static final String KEY_MARK_LONG = "mark_long";

    public static final String KEY_MARK_TYPE = "mark_type";

    public static final String KEY_MARK_DESCRIPTION = "mark_description";

    public static final String KEY_MARK_ROUNDING = "mark_rounding";

    public static final String KEY_MARK_SYMBOL = "mark_symbol";

    public static final String KEY_MARK_TIME_ARRIVED = "mark_time_arrived";

    public static final String KEY_RACE_ROWID = "_id";

    public static final String KEY_RACE_UUID = "race_uuid";

    public static final String KEY_RACE_NAME = "race_name";

    public static final String KEY_RACE_START_TIME = "start_time";

    public static final String KEY_RACE_START_TIME_OFFSET = "start_time_offset";

    public static final String KEY_RACE_FINISH_TIME = "finish_time";

    public static final String KEY_RACE_SHORT_ID = "race_short_id";

    public static final String KEY_RACE_CURRENT_LEG = "current_leg";

    public static final String KEY_RACE_STATUS = "race_status";

    public static final String KEY_RACE_BOAT_ID = "boat_id";

    public static final String KEY_LOG_ROWID = "_id";

    public static final String KEY_LOG_RACE_ID = "race_id";

    public static final String KEY_LOG_BOAT_ID = "boat_id";

    public static final String KEY_LOG_LEG_NUMBER = "leg_number";

    public static final String KEY_LOG_LATITUDE = "latitude";

    public static final String KEY_LOG_LONGITUDE = "longitude";

    public static final String KEY_LOG_TIMESTAMP = "timestamp";

    public static final String KEY_LOG_BEARING = "bearing";

    public static final String KEY_LOG_SPEED = "speed";

    public static final String KEY_LOG_MINE = "mine";

    public static final String KEY_LOG_SHARED = "shared";

    public static final String KEY_LOG_EVENT_TYPE = "event_type";

    /**
     * FROM-clause fragment; the LEFT OUTER JOIN keeps course rows that no race references, with
     * the race columns null for them.
     */
    public static final String RACE_COURSE_OUTER_JOIN = "course "
            + "LEFT OUTER JOIN race ON (course._id = race.course_id)";

    /**
     * Returns a DbUtility so the result can be used in the same expression;
     * android.database.SQLException is unchecked, so a failed open propagates unless caught.
     */
    public abstract DbUtility open() throws SQLException;

    public abstract void beginTransaction();

    public abstract void endTransaction();

    public abstract void close();

    /**
     * A row that breaks a table constraint surfaces as SQLiteConstraintException, and values the
     * model rejects as InvalidWaypointException.
     */
    public abstract long createWaypoint(String name, String symbol,
                                        Double lat, Double longitude, String set, boolean shared)
            throws SQLiteConstraintException, InvalidWaypointException;

    public abstract boolean deleteWaypoint(long rowId);

    public abstract void recreateAllTables();

    public abstract Cursor fetchAllWaypoints();

    public abstract Cursor fetchAllFilteredWaypoints(String filter);

    /**
     * Overload that narrows the text filter further by a reference Waypoint and a radius.
     */
    public abstract Cursor fetchAllFilteredWaypoints(String filter,
                                                     Waypoint loc, double radius);

    public abstract Cursor fetchWaypointAsCursor(long rowId)
            throws SQLException;

    public abstract AndroidWaypoint fetchWayPoint(long rowId);

    public abstract AndroidMark fetchWaypointAsMark(long rowId);

    public abstract boolean updateWaypoint(long rowId, AndroidWaypoint wp);

    public abstract int getTotalWayPointCount();

    public abstract ArrayList<String> getUniqueSetNames();

    // Methods for races
    public abstract long insertRace(AndroidRace race);

    /**
     * leg is a boxed Integer, so callers may pass null.
     */
    public abstract long insertRaceMark(String uuid, AndroidMark mark, Integer leg);

    public abstract boolean updateRace(AndroidRace race);

    public abstract AndroidRace fetchRace(long rowId);

    /**
     * fetchRace is overloaded on a long row id and a String UUID, so the argument's static type
     * selects the lookup.
     */
    public abstract AndroidRace fetchRace(String uuid);

    public abstract AndroidRace fetchRaceWithShortId(String id);

    public abstract Cursor fetchRaceAsCursor(String uuid);

    public abstract Cursor fetchRaceMarksAsCursor(String uuid);

    public abstract void removeOldRace(String newRaceUUID);

    public abstract void setRaceForDownloading(String shortRaceId);

    /**
     * Returns void and takes an AddShortRaceCallback, so the outcome reaches the caller through
     * the callback.
     */
    public abstract void addShortRaceToDb(String shortRaceId, String fromText,
                                          RaceManagerApplicationImpl.AddShortRaceCallback callback);

    /**
     * RaceEventLogger calls this once for each event it stores and ignores the returned long.
     */
    public abstract long addLogEntry(RaceLogEvent e);

    public abstract String copyToNewRace(String uuid);

    public abstract Cursor getAllRaces();

    public abstract ArrayList<String[]> getAllRacesAsArrayList();

    public abstract boolean deleteRace(String uuid);

    public abstract int getRaceCountWithDefaultName(String prefix,
                                                    String suffix);

    /**
     * The int returned here is the same kind of value that getRacesWithState takes as its filter.
     */
    public abstract int getRaceStatus(String shortRaceId);

    public abstract ArrayList<String> getRacesWithState(int state);
}
