/*
 * Stores waypoints, races with their marks, and race log events in a local SQLite database, and
 * rebuilds waypoint, mark and race objects from the rows. A nested open helper builds the schema
 * for a new database file and upgrades older schema versions step by step. open() must run before
 * any other method, because every query goes through the writable database handle it sets. Races
 * are keyed by a UUID, which also links their mark rows, and by a short id that is unique across
 * races. Rewriting a race with its marks, and deleting a race, each run inside one transaction so
 * that a failure rolls back every write.
 */
package com.zensaro.client.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.zensaro.ProjectConstants;
import com.zensaro.client.android.application.RaceManagerApplicationImpl;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.RaceLogEvent;
import com.zensaro.model.Waypoint;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class DbUtilityImpl implements DbUtility {
	

	// Logging.
	private static final String TAG = "DbUtilityImpl";

	// Distance filtering
	private double filterDistance = 0.0D;
	/**
	 * Last distance-filtered result built by fetchAllFilteredWaypoints. Each call with a non-zero
	 * distance replaces it, and the same object is handed to the caller, so whoever closes the
	 * returned cursor also closes this one.
	 */
	private MatrixCursor cachedFilteredCursor;

	// Database fields
	private static final String KEY_WP_ROWID = "_id";
	/**
	 * Each constant names a column and is used both in the create statements below and in queries.
	 * A rename therefore changes the schema only for fresh installs; databases created earlier
	 * keep the old column unless onUpgrade alters it.
	 */
	private static final String KEY_WP_NAME = "name";
	private static final String KEY_WP_LAT_HMS = "lat_hms";
	private static final String KEY_WP_LONG_HMS = "long_hms";
	private static final String KEY_WP_SYMBOL = "symbol";
	private static final String KEY_WP_LATITUDE = "lat";
	private static final String KEY_WP_LONGITUDE = "long";
	private static final String KEY_WP_SET_NAME = "set_name";
	private static final String KEY_WP_SHARED = "shared";

	private static final String KEY_RACE_UUID = "race_uuid";
	/**
	 * Every table names its primary key _id, so where race and mark are joined (getAllRaces) the
	 * race one has to be qualified and aliased.
	 */
	private static final String KEY_RACE_ROWID = "_id";
	private static final String KEY_RACE_NAME = "race_name";
	private static final String KEY_RACE_BOAT_ID = "boat_id";
	private static final String KEY_RACE_START_TIME = "start_time";
	private static final String KEY_RACE_START_TIME_OFFSET = "start_time_offset";
	private static final String KEY_RACE_FINISH_TIME = "finish_time";
	private static final String KEY_RACE_CURRENT_LEG = "current_leg";
	private static final String KEY_RACE_STATUS = "race_status";
	private static final String KEY_RACE_SHORT_ID = "race_short_id";

	private static final String KEY_RACE_MARK_ID = "_id";
	private static final String KEY_RACE_MARK_NUMBER = "mark_number";
	private static final String KEY_RACE_MARK_ROUNDING = "mark_rounding";
	private static final String KEY_RACE_MARK_DESCRIPTION = "mark_description";
	private static final String KEY_RACE_MARK_NAME = "mark_name";
	private static final String KEY_RACE_MARK_SYMBOL = "mark_symbol";
	private static final String KEY_RACE_MARK_LAT = "mark_lat";
	private static final String KEY_RACE_MARK_LONGITUDE = "mark_long";
	private static final String KEY_RACE_MARK_TYPE = "mark_type";
	/**
	 * Mark rows point at their race through the race UUID, not the race _id, so marks are deleted
	 * and rewritten by UUID.
	 */
	private static final String KEY_RACE_MARK_RACE_UUID = "race_uuid";
	private static final String KEY_RACE_MARK_TIME_ARRIVED = "mark_time_arrived";

	private static final String KEY_LOG_ROWID = "_id";
	private static final String KEY_LOG_LATIDUTDE = "latitude";
	private static final String KEY_LOG_LONGITUDE = "longitude";
	private static final String KEY_LOG_SPEED = "speed";
	private static final String KEY_LOG_BEARING = "bearing";
	private static final String KEY_LOG_TIMESTAMP = "timestamp";
	private static final String KEY_LOG_EVENT_TYPE = "event_type";
	private static final String KEY_LOG_LEG_NUMBER = "leg_number";
	private static final String KEY_LOG_BOAT_ID = "boat_id";
	private static final String KEY_LOG_RACE_ID = "race_id";
	private static final String KEY_LOG_MINE = "mine";
	private static final String KEY_LOG_SHARED = "shared";

	/**
	 * Column order matters here. fetchAllFilteredWaypoints builds its in-memory cursor with these
	 * names and fills each row by position, from a query whose projection lists the same nine
	 * columns in the same order.
	 */
	public String[] waypointColumnNames = new String[] { KEY_WP_ROWID,
			KEY_WP_NAME, KEY_WP_SYMBOL, KEY_WP_LATITUDE, KEY_WP_LONGITUDE,
			KEY_WP_LAT_HMS, KEY_WP_LONG_HMS, KEY_WP_SET_NAME, KEY_WP_SHARED };
	public String[] raceColumnNames = new String[] { KEY_RACE_ROWID,
			KEY_RACE_UUID, KEY_RACE_NAME, KEY_RACE_START_TIME,
			KEY_RACE_START_TIME_OFFSET, KEY_RACE_FINISH_TIME,
			KEY_RACE_CURRENT_LEG, KEY_RACE_BOAT_ID, KEY_RACE_STATUS,
			KEY_RACE_SHORT_ID };
	/**
	 * populateRaceFromCursor reads the mark id at position 0, so _id must stay first; all other
	 * mark columns are read by name.
	 */
	public String[] markColumnNames = new String[] { KEY_RACE_MARK_ID,
			KEY_RACE_MARK_RACE_UUID, KEY_RACE_MARK_NUMBER,
			KEY_RACE_MARK_ROUNDING, KEY_RACE_MARK_TYPE, KEY_RACE_MARK_LAT,
			KEY_RACE_MARK_LONGITUDE, KEY_RACE_MARK_NAME, KEY_RACE_MARK_SYMBOL,
			KEY_RACE_MARK_DESCRIPTION, KEY_RACE_MARK_TIME_ARRIVED };
	public String[] logColumnName = new String[] { KEY_LOG_ROWID,
			KEY_LOG_TIMESTAMP, KEY_LOG_EVENT_TYPE, KEY_LOG_LEG_NUMBER,
			KEY_LOG_LATIDUTDE, KEY_LOG_LONGITUDE, KEY_LOG_BEARING,
			KEY_LOG_SPEED, KEY_LOG_BOAT_ID, KEY_LOG_RACE_ID, KEY_LOG_MINE,
			KEY_LOG_SHARED };

	// Tables
	private static final String DATABASE_NAME = "RegattaData";
	private static final String WAYPOINT_DATABASE_TABLE = "waypoint";
	private static final String RACE_DATABASE_TABLE = "race";
	private static final String MARK_DATABASE_TABLE = "mark";
	private static final String LOG_DATABASE_TABLE = "log";

	// Queries
	private static final String RACE_UUID_GROUP_BY = "race.race_uuid";
	/**
	 * The unique index on lat, long and name is created separately, in onCreate, upgrade23to24 and
	 * recreateAllTables, so all three must follow any change to this table.
	 */
	private static final String DATABASE_CREATE_WAYPOINT = "create table waypoint (_id integer primary key autoincrement, "
			+ KEY_WP_NAME
			+ " text not null, "
			+ KEY_WP_SYMBOL
			+ " text , "
			+ KEY_WP_LATITUDE
			+ " double not null, "
			+ KEY_WP_LONGITUDE
			+ " double not null, "
			+ KEY_WP_LAT_HMS
			+ " string, " + KEY_WP_LONG_HMS + " string, " + KEY_WP_SET_NAME
			+ " text, " + KEY_WP_SHARED + " boolean);";
	/**
	 * race_short_id is made unique by idx_unique_short_id. addShortRaceToDb relies on the
	 * resulting constraint error to detect a short id that is already stored.
	 */
	private static final String DATABASE_CREATE_RACE = "create table race (_id integer primary key autoincrement, "
			+ KEY_RACE_UUID + " varchar(56) not null, " + KEY_RACE_NAME
			+ " text, " + KEY_RACE_START_TIME + " text, "
			+ KEY_RACE_START_TIME_OFFSET + " text, " + KEY_RACE_FINISH_TIME
			+ " text, " + KEY_RACE_CURRENT_LEG + " integer, "
			+ KEY_RACE_BOAT_ID + " integer, " + KEY_RACE_STATUS + " integer, "
			+ KEY_RACE_SHORT_ID + " varchar(8));";
	/**
	 * mark_time_arrived holds text in ProjectConstants.STANDARD_DATE_FORMAT, the same format used
	 * for the race times.
	 */
	private static final String DATABASE_CREATE_MARK = "create table mark (_id integer primary key autoincrement, "
			+ KEY_RACE_MARK_RACE_UUID
			+ " varchar(56) not null, "
			+ KEY_RACE_MARK_NUMBER
			+ " integer, "
			+ KEY_RACE_MARK_ROUNDING
			+ " char, "
			+ KEY_RACE_MARK_TYPE
			+ " char, "
			+ KEY_RACE_MARK_LAT
			+ " double, "
			+ KEY_RACE_MARK_LONGITUDE
			+ " double, "
			+ KEY_RACE_MARK_NAME
			+ " text, "
			+ KEY_RACE_MARK_SYMBOL
			+ " text, "
			+ KEY_RACE_MARK_DESCRIPTION + " text, " + KEY_RACE_MARK_TIME_ARRIVED + " datetime);";
	/**
	 * Created on fresh installs by onCreate, and on upgraded ones by upgrade28to29, which also
	 * adds indexes on race_id, boat_id and timestamp.
	 */
	private static final String DATABASE_CREATE_LOG = "create table log (_id integer primary key autoincrement, "
			+ KEY_LOG_TIMESTAMP
			+ " text, "
			+ KEY_LOG_EVENT_TYPE
			+ " char, "
			+ KEY_LOG_LEG_NUMBER
			+ " integer, "
			+ KEY_LOG_LATIDUTDE
			+ " double, "
			+ KEY_LOG_LONGITUDE
			+ " double, "
			+ KEY_LOG_BEARING
			+ " double, "
			+ KEY_LOG_SPEED
			+ " double, "
			+ KEY_LOG_BOAT_ID
			+ " text, " + KEY_LOG_RACE_ID + " text, " + KEY_LOG_MINE + " boolean, " + KEY_LOG_SHARED + " boolean);";

	// Degrees symbol
	private static final char DEGREES_SYMBOL = (char) 0x00B0;

	// DATABASE Details
	private static final int DATABASE_VERSION = 29;

	/**
	 * Used only to build the open helper in open().
	 */
	private final Context mCtx;

	/**
	 * Converts the meters returned by Location.distanceBetween into nautical miles (one nautical
	 * mile is 1852 m). For example, 3704 m times this factor is 2.0.
	 */
	private static final double METERS_TO_NM = 0.000539956803;

	/**
	 * Thrown inside updateRace when the race update does not touch exactly one row, and caught
	 * there. The message lives in its own field and is returned by getMessage, so the no-argument
	 * constructor gives a null message.
	 */
	class InsertFailureException extends Exception {

		private static final long serialVersionUID = 1L;

		public InsertFailureException() {
		}

		public InsertFailureException(String string) {
			message = string;
		}

		private String message;

		public String getMessage() {
			return message;
		}
	}

	// *****************************************************************************
	// T0D0 : Extend SQLiteOpenHelper to own class
	// **************************************
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * The platform helper opens the file RegattaData. On the first getWritableDatabase call it
		 * runs onCreate for a new file, or onUpgrade when the stored version is below
		 * DATABASE_VERSION.
		 */
		DatabaseHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// onCreate builds the current schema directly and is never followed by the upgrade
			// steps. A schema change therefore has to go both into these statements and into a new
			// upgrade step.
			db.execSQL(DATABASE_CREATE_WAYPOINT);
			db.execSQL(DATABASE_CREATE_RACE);
			db.execSQL(DATABASE_CREATE_MARK);
			db.execSQL(DATABASE_CREATE_LOG);
			db.execSQL("CREATE UNIQUE INDEX idx_unique ON waypoint(lat, long, name)");
			db.execSQL("CREATE UNIQUE INDEX idx_unique_short_id ON race(race_short_id)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step runs when the old version is at or below its source version and the new
			// version reaches its target, so the steps chain in order. For example, 25 to 29 runs
			// upgrade25to26, upgrade27to28 and upgrade28to29, while 28 to 29 runs only the last.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);

			// Only run upgrade for versions we are upgrading between
			if (oldVersion <= 23 && newVersion >= 24)
				upgrade23to24(db);
			if (oldVersion <= 24 && newVersion >= 25)
				upgrade24to25(db);
			if (oldVersion <= 25 && newVersion >= 26)
				upgrade25to26(db);
			if (oldVersion <= 27 && newVersion >= 28)
				upgrade27to28(db);
			if (oldVersion <= 28 && newVersion >= 29)
				upgrade28to29(db);
		}

		private void upgrade23to24(SQLiteDatabase db) {
			// Building this index fails if the waypoint table already holds two rows with the same
			// latitude, longitude and name, because a unique index cannot cover duplicates.
			db.execSQL("CREATE UNIQUE INDEX idx_unique ON waypoint(lat, long, name)");
		}

		/**
		 * Upgrade to version 25 of the database. Rebuilds the race table with
		 * an autoincrement primary key.
		 * 
		 * @param db
		 */

		private void upgrade24to25(SQLiteDatabase db) {
			// SQLite's ALTER TABLE cannot change a primary key definition. The table is therefore
			// copied out, dropped, recreated with autoincrement and copied back, and _id is copied
			// explicitly so each race keeps its row id.
			String TABLE_NAME = "race";
			String TABLE_BACKUP = TABLE_NAME + "_backup";

			// 1. Create temp table to hold race data.
			db.execSQL("CREATE TEMPORARY TABLE "
					+ TABLE_BACKUP
					+ " (_id integer primary key, race_uuid varchar(56) not null, race_name text, start_time text, start_time_offset text, finish_time text, current_leg integer, boat_id integer);");

			// 2. Copy data from existing table into temp.
			db.execSQL("INSERT INTO "
					+ TABLE_BACKUP
					+ " SELECT _id,race_uuid,race_name,start_time,start_time_offset,finish_time,current_leg, boat_id FROM "
					+ TABLE_NAME + ";");

			// 3. Drop old table and create new table with correct constraint.
			db.execSQL("DROP TABLE " + TABLE_NAME);
			// Lists only the eight columns that existed at version 24; race_status and
			// race_short_id are added later by upgrade25to26.
			db.execSQL("CREATE TABLE "
					+ TABLE_NAME
					+ " (_id integer primary key autoincrement, race_uuid varchar(56) not null, race_name text, start_time text, start_time_offset text, finish_time text, current_leg integer, boat_id integer);");

			// 4. Copy from temp to new table.
			db.execSQL("INSERT INTO "
					+ TABLE_NAME
					+ " SELECT _id,race_uuid,race_name,start_time,start_time_offset,finish_time,current_leg, boat_id FROM "
					+ TABLE_BACKUP + ";");

			// 5. Drop temp table.
			db.execSQL("DROP TABLE " + TABLE_BACKUP);
		}

		private void upgrade25to26(SQLiteDatabase db) {
			// Existing rows get null in the new columns. The unique index still builds over them,
			// because SQLite treats nulls as distinct in a unique index.
			db.execSQL("ALTER TABLE race ADD COLUMN race_status char");
			db.execSQL("ALTER TABLE race ADD COLUMN race_short_id varchar(8)");
			db.execSQL("CREATE UNIQUE INDEX idx_unique_short_id ON race(race_short_id)");
		}

		private void upgrade27to28(SQLiteDatabase db) {
			// Existing waypoints get a null set_name, which getUniqueSetNames skips.
			db.execSQL("ALTER TABLE waypoint ADD COLUMN set_name text");
			db.execSQL("ALTER TABLE waypoint ADD COLUMN shared boolean");
			db.execSQL("CREATE INDEX idx_set ON waypoint(set_name)");
		}

		private void upgrade28to29(SQLiteDatabase db) {
			// Reuses the create statement so that upgraded and fresh log tables end up with the
			// same columns.
			db.execSQL(DATABASE_CREATE_LOG);
			db.execSQL("CREATE INDEX idx_log_race_id ON log(race_id)");
			db.execSQL("CREATE INDEX idx_log_boat_id ON log(boat_id)");
			db.execSQL("CREATE INDEX idx_log_time ON log(timestamp)");
		};
	};

	// *****************************************************************************
	// Do things
	// *****************************************************************************

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */

	public DbUtilityImpl(Context ctx) {
		// Only stores the context; no database is opened until open() is called.
		this.mCtx = ctx;
	}

	/**
	 * Must be called before any other method, since they all use mDb. The first
	 * getWritableDatabase call runs onCreate or onUpgrade, and can throw SQLException if the
	 * database cannot be opened. Returns this so calls can be chained.
	 */
	public DbUtility open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();

		return this;
	}

	public void close() {
		// Closes the database through its helper; a new open() is needed before further queries.
		mDbHelper.close();
	}

	/**
	 * Create a new waypoint using the title and symbol provided and return
	 * the new rowId for that waypoint.
	 * 
	 * @param title
	 *            the name of the waypoint
	 * @param symbol
	 *            the symbol of the waypoint
	 * @param latitude
	 * @param longitude
	 * @param shared
	 * @return rowId
	 */

	public long createWaypoint(String title, String symbol, Double latitude,
			Double longitude, String set, boolean shared) throws SQLiteConstraintException, InvalidWaypointException {

		// Latitude must lie in [-90, 90]. A null Double throws NullPointerException when it is
		// unboxed for this comparison.
		if (latitude > 90D || latitude < -90D) {
			throw new InvalidWaypointException("Latitude out of Range");
		}
		// Longitudes on a 0..360 scale are folded into -180..180, so 270 becomes -90. Values above
		// 360, or below -180, are not folded and fail the next check.
		if (longitude > 180D && longitude <= 360D) {
			longitude -= 360D;
		}
		if (longitude > 180D || longitude < -180D) {
			throw new InvalidWaypointException("Longitude out of Range");
		}

		ContentValues initialValues = new ContentValues();

		// title, symbol and set are trimmed, so each of them must be non-null.
		initialValues.put(KEY_WP_NAME, title.trim());
		initialValues.put(KEY_WP_SYMBOL, symbol.trim());
		initialValues.put(KEY_WP_LATITUDE, latitude);
		initialValues.put(KEY_WP_LONGITUDE, longitude);
		initialValues.put(KEY_WP_SET_NAME, set.trim());
		initialValues.put(KEY_WP_SHARED, shared);

		// Location.convert with FORMAT_MINUTES gives degrees and minutes separated by a colon,
		// with a leading minus for negative values. Splitting at the first colon gives the two
		// parts, so -33.5 gives "-33" and "30" and is stored as 33° 30' S.
		String[] lats = Location.convert(latitude, Location.FORMAT_MINUTES)
				.split(":", 2);
		String[] longs = Location.convert(longitude, Location.FORMAT_MINUTES)
				.split(":", 2);

		// The sign becomes a hemisphere letter: negative latitude is S, and anything else,
		// including 0, is N.
		if (lats[0].startsWith("-"))
			initialValues.put(KEY_WP_LAT_HMS, lats[0].substring(1) + DEGREES_SYMBOL
					+ " " + lats[1] + "' " + "S");
		else
			initialValues.put(KEY_WP_LAT_HMS, lats[0] + DEGREES_SYMBOL + " "
					+ lats[1] + "' " + "N");

		// Negative longitude is W, and anything else is E.
		if (longs[0].startsWith("-"))
			initialValues.put(KEY_WP_LONG_HMS, longs[0].substring(1) + DEGREES_SYMBOL
					+ " " + longs[1] + "' " + "W");
		else
			initialValues.put(KEY_WP_LONG_HMS, longs[0] + DEGREES_SYMBOL + " "
					+ longs[1] + "' " + "E");

		// When a row with the same name, latitude and longitude exists, the unique index makes
		// insertOrThrow throw SQLiteConstraintException instead of returning -1.
		return mDb.insertOrThrow(WAYPOINT_DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the waypoint with the given rowId
	 * 
	 * @param rowId
	 *            id of waypoint to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteWaypoint(long rowId) {

		// Returns true only when at least one row was removed.
		return mDb.delete(WAYPOINT_DATABASE_TABLE, KEY_WP_ROWID + "=" + rowId,
				null) > 0;
	}

	/**
	 * Return a Cursor over the list of all waypoints in the database
	 * 
	 * @return Cursor over all waypoints
	 */
	public Cursor fetchAllWaypoints() {

		// Selects only the seven display columns, without set_name and shared, sorted by name
		// ignoring case through upper().
		Cursor c = mDb.query(WAYPOINT_DATABASE_TABLE, new String[] {
				KEY_WP_ROWID, KEY_WP_NAME, KEY_WP_SYMBOL, KEY_WP_LATITUDE,
				KEY_WP_LONGITUDE, KEY_WP_LAT_HMS, KEY_WP_LONG_HMS }, null,
				null, null, null, "upper(" + KEY_WP_NAME + ") asc");

		return c;
	}

	/**
	 * Runs the name filter first. A zero distance returns that database cursor as is. Otherwise
	 * the method keeps only rows within distance nautical miles of from, closes the source cursor,
	 * and returns an in-memory cursor that is also kept in cachedFilteredCursor.
	 */
	public Cursor fetchAllFilteredWaypoints(String filterText, Waypoint from,
			double distance) {

		filterDistance = distance;

		Cursor c = fetchAllFilteredWaypoints(filterText);

		if (distance != 0) {
			float[] result = new float[2];

			cachedFilteredCursor = new MatrixCursor(waypointColumnNames);

			// Columns are read by position in the projection of the one-argument overload, where 3
			// is latitude and 4 is longitude. For a waypoint 5556 m away, 5556 × METERS_TO_NM =
			// 3.0, so it is kept for a distance of 3 but dropped for 2.9.
			while (c.moveToNext()) {
				Location.distanceBetween(from.getLatitude(),
						from.getLongitude(), c.getDouble(3), c.getDouble(4),
						result);
				if (result[0] * METERS_TO_NM <= distance) {

					cachedFilteredCursor.addRow(new Object[] {
							c.getDouble(0), c.getString(1), c.getString(2),
							c.getDouble(3), c.getDouble(4), c.getString(5),
							c.getString(6), c.getString(7), c.getInt(8) });
				}
			}

			Log.d(TAG,
					"Getting filtered waypoint set ("
							+ cachedFilteredCursor.getCount() + ")");

			c.close();
			return cachedFilteredCursor;
		} else {
			Log.d(TAG, "Getting all waypoints (" + c.getCount() + ")");
			return c;
		}

	}

	/**
	 * Matches names containing filterText anywhere, bound as an argument so quotes need no
	 * escaping. SQLite LIKE ignores ASCII case, so "bay" also finds "Bay". An empty filter gives
	 * %% and matches every waypoint, since name is not null.
	 */
	public Cursor fetchAllFilteredWaypoints(String filterText) {

		Cursor c = mDb.query(WAYPOINT_DATABASE_TABLE, new String[] {
				KEY_WP_ROWID, KEY_WP_NAME, KEY_WP_SYMBOL, KEY_WP_LATITUDE,
				KEY_WP_LONGITUDE, KEY_WP_LAT_HMS, KEY_WP_LONG_HMS,
				KEY_WP_SET_NAME, KEY_WP_SHARED }, KEY_WP_NAME + " like ?",
				new String[] { "%" + filterText + "%" }, null, null, "upper("
						+ KEY_WP_NAME + ") asc");

		return c;

	}

	/**
	 * Return a Cursor positioned at the waypoint that matches the given rowId
	 * 
	 * @param rowId
	 *            id of waypoint to retrieve
	 * @return Cursor positioned to matching waypoint, if found
	 */
	public Cursor fetchWaypointAsCursor(long rowId) throws SQLException {

		// The cursor is moved to its first row; when no waypoint has that id it is left with no
		// current row, so callers check moveToFirst themselves.
		Cursor mCursor = mDb.query(true, WAYPOINT_DATABASE_TABLE,
				waypointColumnNames, KEY_WP_ROWID + "=" + rowId, null, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * @param rowId
	 *            id of waypoint transform
	 * @return the waypoint, or null if not found
	 */
	public AndroidWaypoint fetchWayPoint(long rowId) throws SQLException {

		// Returns null both when no row matches and when the AndroidWaypoint constructor rejects
		// the stored values, because its exception is swallowed. Only the name, set, latitude and
		// longitude are passed to the new waypoint.
		Cursor c = fetchWaypointAsCursor(rowId);
		AndroidWaypoint wp = null;
		if (c.moveToFirst()) {
			try {

				wp = new AndroidWaypoint(
						c.getString(c.getColumnIndex(KEY_WP_NAME)),
						c.getString(c.getColumnIndex(KEY_WP_SET_NAME)),
						c.getDouble(c.getColumnIndex(KEY_WP_LATITUDE)),
						c.getDouble(c.getColumnIndex(KEY_WP_LONGITUDE)));
				;

			} catch (InvalidWaypointException e) {
				// This should never happen!
			}
		}

		c.close();

		return wp;
	}

	/**
	 * Update the waypoint using the details provided. The waypoint to be
	 * updated is specified using the rowId, and it is altered to use the
	 * values of the given waypoint
	 * 
	 * @param rowId
	 *            id of waypoint to update
	 * @param w
	 *            waypoint holding the new values
	 * @return true if the waypoint was successfully updated, false otherwise
	 */
	public boolean updateWaypoint(long rowId, AndroidWaypoint w) {

		// Writes the name, set, symbol, coordinates and both display strings; the shared flag
		// stays as stored. A collision with another waypoint's name and coordinates makes update
		// throw SQLiteConstraintException.
		ContentValues args = new ContentValues();
		args.put(KEY_WP_NAME, w.getName());
		args.put(KEY_WP_SET_NAME, w.getSet());
		args.put(KEY_WP_SYMBOL, w.getSymbol());
		args.put(KEY_WP_LATITUDE, w.getLatitude());
		args.put(KEY_WP_LONGITUDE, w.getLongitude());
		args.put(KEY_WP_LAT_HMS, w.getLatitudeHms());
		args.put(KEY_WP_LONG_HMS, w.getLongitudeHms());

		return mDb
				.update(WAYPOINT_DATABASE_TABLE, args, KEY_WP_ROWID + "="
						+ rowId, null) > 0;
	}

	/**
	 * Destroys all data in the waypoint, race and mark tables!!
	 * 
	 */

	public void recreateAllTables() {
		// Dropping a table also drops its indexes, so the unique waypoint and short id indexes
		// must be created again after the tables.
		mDb.execSQL("DROP TABLE IF EXISTS waypoint");
		// The log table is not dropped, so logged events survive the rebuild.
		mDb.execSQL("DROP TABLE IF EXISTS race");
		mDb.execSQL("DROP TABLE IF EXISTS mark");

		mDb.execSQL(DATABASE_CREATE_WAYPOINT);
		mDb.execSQL(DATABASE_CREATE_RACE);
		mDb.execSQL(DATABASE_CREATE_MARK);
		mDb.execSQL("CREATE UNIQUE INDEX idx_unique ON waypoint(lat, long, name)");
		mDb.execSQL("CREATE UNIQUE INDEX idx_unique_short_id ON race(race_short_id)");
	}

	// Race information

	// *****************************************************************************
	// General Race Accessors
	// ********************
	// *********************************************
	public Cursor fetchRaceAsCursor(String raceUuid) {

		// The UUID is bound as an argument; String.valueOf turns a null UUID into the text null.
		Cursor mCursor =

		mDb.query(true, RACE_DATABASE_TABLE, raceColumnNames, KEY_RACE_UUID
				+ "=?", new String[] { String.valueOf(raceUuid) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public Cursor fetchRaceAsCursor(long raceRowId) {

		Cursor mCursor =

		mDb.query(true, RACE_DATABASE_TABLE, raceColumnNames, KEY_RACE_ROWID
				+ "=" + "'" + raceRowId + "'", null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	public Cursor fetchRaceAsCursorWithShortId(String shortId) {

		// The unique index on race_short_id means at most one race can match.
		Cursor mCursor =

		mDb.query(true, RACE_DATABASE_TABLE, raceColumnNames, KEY_RACE_SHORT_ID
				+ "=?", new String[] { String.valueOf(shortId) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Returns all marks associated with a particular race UUID, ordered by
	 * mark number
	 * 
	 * @param currentRaceId
	 * @return marks
	 */
	public Cursor fetchRaceMarksAsCursor(String currentRaceId) {

		// Orders by mark_number, so the start and finish line ends, which updateRace stores with
		// number 0, come before course marks 1, 2, 3 and onward. populateRaceFromCursor then sorts
		// the marks by type.
		Cursor mCursor =

		mDb.query(true, MARK_DATABASE_TABLE, markColumnNames,
				KEY_RACE_MARK_RACE_UUID + "=?", new String[] { String.valueOf(currentRaceId) },
				null, null, KEY_RACE_MARK_NUMBER + " ASC", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	
	public void removeOldRace(String raceId) {
		// Deletes the race row whose _id equals the given value; mark rows are not touched.
		mDb.execSQL("delete from race where _id = ?", new Object[] { raceId });
	}

	/**
	 * Thin wrappers over the database's own transaction calls. updateRace and deleteRace open
	 * their own transactions, which nest inside one started here.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	/**
	 * Ends transaction and writes changes
	 */
	public void endTransaction() {
		mDb.endTransaction();
	}

	/**
	 * Creates a race in the database. Marks must be added separate to this call
	 * 
	 * @param r
	 *            - the race to insert
	 * @return returns the rowId for the insertion
	 */
	public long insertRace(AndroidRace r) {
		// Stores only the name, the UUID and the two start times; other columns stay null until
		// updateRace writes them. A null name throws at toString().
		ContentValues initialValues = new ContentValues();
		String uuid = r.getUuid();
		initialValues.put(KEY_RACE_NAME, r.getName().toString());
		initialValues.put(KEY_RACE_UUID, uuid);
		// Times are written as text in ProjectConstants.STANDARD_DATE_FORMAT and parsed back with
		// the same format in populateRaceFromCursor.
		if (r.getStartTime() != null)
			initialValues.put(KEY_RACE_START_TIME,
					ProjectConstants.STANDARD_DATE_FORMAT.format(r
							.getStartTime().getTime()));
		if (r.getStartTimeOffset() != null)
			initialValues.put(KEY_RACE_START_TIME_OFFSET,
					ProjectConstants.STANDARD_DATE_FORMAT.format(r
							.getStartTimeOffset().getTime()));

		// insert returns -1 on failure instead of throwing.
		long insertId = mDb.insert(RACE_DATABASE_TABLE, KEY_RACE_ROWID,
				initialValues);
		return insertId;
	}

	/**
	 * Updates the race information in the database
	 */
	public boolean updateRace(AndroidRace r) {
		// Updates the race row by its row id and, when its marks changed, replaces every mark row
		// for the UUID, all in one transaction. Any exception, including an update that hits zero
		// or several rows, is logged, rolls back the whole update, and returns false.
		ContentValues rowValues = new ContentValues();
		String uuid = r.getUuid();
		long id = r.getId();
		rowValues.put(KEY_RACE_NAME, r.getName());
		rowValues.put(KEY_RACE_UUID, uuid);
		rowValues.put(KEY_RACE_SHORT_ID, r.getShortcode());
		rowValues.put(KEY_RACE_CURRENT_LEG, r.getCurrentLeg());
		// A new race keeps no status, so the race list does not take it for a shared race to be retrieved.
		if (r.getStatus() != AndroidRace.RACE_STATUS_NEW)
			rowValues.put(KEY_RACE_STATUS, r.getStatus());
		if (r.getStartTime() != null)
			rowValues.put(KEY_RACE_START_TIME,
					ProjectConstants.STANDARD_DATE_FORMAT.format(r
							.getStartTime().getTime()));
		if (r.getStartTimeOffset() != null)
			rowValues.put(KEY_RACE_START_TIME_OFFSET,
					ProjectConstants.STANDARD_DATE_FORMAT.format(r
							.getStartTimeOffset().getTime()));
		// A race that is not finished, or has no finish time, gets empty text rather than null.
		// populateRaceFromCursor treats empty text as unfinished, so the finished flag survives a
		// save and reload.
		if (r.isRaceHasFinished() && r.getFinishTime() != null){
			rowValues.put(KEY_RACE_FINISH_TIME,
					ProjectConstants.STANDARD_DATE_FORMAT.format(r
							.getFinishTime().getTime()));
		} else {
			rowValues.put(KEY_RACE_FINISH_TIME, ""); 
		}

		mDb.beginTransaction();
		try {

			// First do race table.
			int result = mDb.update(RACE_DATABASE_TABLE, rowValues,
					KEY_RACE_ROWID + "= ?", new String[] { Long.toString(id) });

			// Throwing here skips setTransactionSuccessful, so the endTransaction in finally
			// discards the update.
			if (result != 1)
				throw new InsertFailureException(
						"Row count updated was : " + String.valueOf(result));

			if (r.getMarksChanged()) {

				// Delete all existing marks for this race.
				mDb.delete(MARK_DATABASE_TABLE, KEY_RACE_MARK_RACE_UUID
						+ "= ?", new String[] { uuid });

				// Insert new marks for this race
				if (r.getStartLinePort() != null)
					insertRaceMark(uuid, r.getStartLinePort(), 0);
				if (r.getStartLineStarboard() != null)
					insertRaceMark(uuid, r.getStartLineStarboard(), 0);

				int i = 1;

				for (AndroidMark m : r.getMarkList()) {

					insertRaceMark(uuid, m, i);
					i++;
				}

				if (r.getFinishLinePort() != null)
					insertRaceMark(uuid, r.getFinishLinePort(), 0);
				if (r.getFinishLineStarboard() != null)
					insertRaceMark(uuid, r.getFinishLineStarboard(), 0);

			}
			// Reached only when every write above has succeeded; without this call, endTransaction
			// discards all of them.
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Log.d(TAG, "UpdateRace:: rolling back transaction "
					+ e.getMessage());
			return false;
		} finally {
			mDb.endTransaction();
		}
		return true;
	}

	public int getTotalWayPointCount() {

		// Counts all waypoint rows, whatever their set.
		Cursor mCursor = mDb.rawQuery("select count(*) from waypoint", null);

		if (mCursor != null && mCursor.moveToFirst()) {
			int count = mCursor.getInt(0);
			mCursor.close();
			return count;
		} else {
			mCursor.close();
			return 0;
		}
	}

	/**
	 * Takes the longest, then largest, race_name matching the pattern, so "Race 10" comes before
	 * "Race 9", removes the prefix and suffix, and parses what is left. For example, prefix
	 * "Race ", suffix "" and a largest name of "Race 3" give 3.
	 * A non-numeric middle, or no match, gives 0.
	 */
	public int getRaceCountWithDefaultName(String prefix, String suffix) {

		// The pattern from AndroidRace.NameBuilder, with % as its middle, is bound to LIKE.
		// Sorting by length first keeps numeric order for plain digit strings, since a longer one
		// is larger.
		String SQL = "select " + KEY_RACE_NAME + " from " + "race"
				+ " where " + KEY_RACE_NAME + " like ? order by length(" + KEY_RACE_NAME + ") desc, "
				+ KEY_RACE_NAME + " desc limit 1";

		Cursor mCursor = mDb.rawQuery(SQL, new String[] {
				AndroidRace.NameBuilder(prefix, "%", suffix) });

		if (mCursor != null && mCursor.moveToFirst()) {

			String raceName = mCursor.getString(0);
			mCursor.close();

			if (raceName != null)
				try {
					// Strips the prefix and suffix by their lengths and trims spaces before
					// parsing. For example, prefix "Race ", suffix " (copy)" and "Race 12 (copy)"
					// give 12.
					return Integer.parseInt(raceName.substring(prefix.length(), raceName.length() - suffix.length()).trim());
				} catch (NumberFormatException e) {
					Log.d(TAG, "NFE converting "
							+ raceName.substring(prefix.length(), raceName.length() - suffix.length()));
					return 0;
				} finally {
					mCursor.close();
				}
		} else {
			mCursor.close();
			return 0;
		}
		return 0;

	}

	/**
	 * Inserts a single mark into the database. markNumber is used to define
	 * the number of the mark within the larger race.
	 * 
	 * @param raceUuid
	 * @param mark
	 * @param markNumber
	 * @return the row id of the inserted mark
	 */
	public long insertRaceMark(String raceUuid, AndroidMark mark,
			Integer markNumber) {
		ContentValues initialValues = new ContentValues();
		// The type goes in as a one-character string, which populateRaceFromCursor reads back with
		// S, F and M. The waypoint name fills both the name and description columns, and the
		// symbol column is not set.
		initialValues.put(KEY_RACE_MARK_RACE_UUID, raceUuid);
		initialValues.put(KEY_RACE_MARK_NUMBER, markNumber);
		initialValues.put(KEY_RACE_MARK_ROUNDING, mark.getRounding());
		initialValues.put(KEY_RACE_MARK_TYPE, String.valueOf(mark.getType()));
		initialValues.put(KEY_RACE_MARK_NAME, mark.getWaypoint().getName()
				.toString());
		initialValues.put(KEY_RACE_MARK_LAT, mark.getWaypoint().getLatitude());
		initialValues.put(KEY_RACE_MARK_LONGITUDE, mark.getWaypoint()
				.getLongitude());

		// The arrival time is optional and stays null when the mark has none.
		if (mark.getTimeArrived() != null) {
			initialValues.put(
					KEY_RACE_MARK_TIME_ARRIVED,
					ProjectConstants.STANDARD_DATE_FORMAT.format(mark
							.getTimeArrived().getTime()));
		}

		initialValues.put(KEY_RACE_MARK_DESCRIPTION, mark.getWaypoint()
				.getName().toString());

		// Returns -1 when the insert fails; the log line shows that row id.
		long insertId = mDb.insert(MARK_DATABASE_TABLE, KEY_RACE_MARK_ID,
				initialValues);
		Log.d(TAG, "Inserting mark " + markNumber + " for UUID " + raceUuid
				+ " with row id " + insertId);

		return insertId;

	}

	/**
	 * Convenience method for fetching an entire race that has been previously
	 * persisted to the database. The race UUID should be the unique identifier
	 * for race - internal primary key and other parameters do not matter!
	 * 
	 * @param raceUuid
	 * @return the race, or null if not found
	 */
	public AndroidRace fetchRace(String raceUuid) {

		AndroidRace race;

		// An empty UUID returns null without a query; a null UUID throws NullPointerException
		// here.
		if (raceUuid.equals("")) {
			return null;
		}

		// populateRaceFromCursor closes this cursor and also loads the race's marks.
		Cursor rCursor = fetchRaceAsCursor(raceUuid);

		race = populateRaceFromCursor(rCursor);

		return race;
	}

	public AndroidRace fetchRace(long rowId) {

		Cursor rCursor = fetchRaceAsCursor(rowId);

		return populateRaceFromCursor(rCursor);

	}

	// DRY on populate race from cursor

	private AndroidRace populateRaceFromCursor(Cursor rCursor) {

		AndroidRace race;

		// Moves back to the first row, so a cursor left anywhere still works; an empty cursor
		// gives null.
		if (rCursor != null && rCursor.moveToFirst()) {

			race = AndroidRace.create(rCursor.getString(rCursor
					.getColumnIndex(KEY_RACE_NAME)));
			race.setId(rCursor.getLong(rCursor.getColumnIndex(KEY_RACE_ROWID)));
			race.setUuid(rCursor.getString(rCursor
					.getColumnIndex(KEY_RACE_UUID)));
			race.setCurrentLeg(rCursor.getInt(rCursor
					.getColumnIndex(KEY_RACE_CURRENT_LEG)));
			race.setShortcode(rCursor.getString(rCursor
					.getColumnIndex(KEY_RACE_SHORT_ID)));
			race.setStatus(rCursor
					.getInt(rCursor.getColumnIndex(KEY_RACE_STATUS)));

			// Populate raceStartTime

			try {
				// Each time is parsed on its own, so a malformed start time is logged and left
				// unset without stopping the offset and finish time from loading.
				String time = rCursor.getString(rCursor
						.getColumnIndex(KEY_RACE_START_TIME));
				if (time != null && !time.equals("")) {
					Calendar c = Calendar.getInstance();
					c.setTime(ProjectConstants.STANDARD_DATE_FORMAT.parse(time));
					race.setStartTime(c);
				}
			} catch (ParseException e) {
				Log.d(TAG, "Invalid raceStartTime :: " + e.getMessage());
			}

			// Populate raceStartTime Offset

			try {
				String time = rCursor.getString(rCursor
						.getColumnIndex(KEY_RACE_START_TIME_OFFSET));
				if (time != null && !time.equals("")) {
					Calendar c = Calendar.getInstance();
					c.setTime(ProjectConstants.STANDARD_DATE_FORMAT.parse(time));
					race.setStartTimeOffset(c);
				}
			} catch (ParseException e) {
				Log.d(TAG, "Invalid raceStartTime :: " + e.getMessage());
			}

			// Populate race finish time

			try {
				String time = rCursor.getString(rCursor
						.getColumnIndex(KEY_RACE_FINISH_TIME));
				// A non-empty finish time also marks the race finished; the empty text that
				// updateRace writes for unfinished races leaves it unfinished.
				if (time != null && !time.equals("")) {
					Calendar c = Calendar.getInstance();
					c.setTime(ProjectConstants.STANDARD_DATE_FORMAT.parse(time));
					race.setFinishTime(c);
					race.setRaceHasFinished(true);
				}
			} catch (ParseException e) {
				Log.d(TAG, "Invalid raceStartTime :: " + e.getMessage());
			}

			// Closed before the mark query, so only one cursor is open at a time.
			rCursor.close();

			// We have race information. Now grab marks.
			Cursor mCursor = fetchRaceMarksAsCursor(race.getUuid());

			if (mCursor != null) {
				// The mark cursor already sits on its first row; stepping back before it lets the
				// moveToNext loop visit that row too.
				mCursor.moveToPosition(-1);

				while (mCursor.moveToNext()) {
					try {

						// Column 0 is the mark _id. Each mark is rebuilt from its own stored name
						// and coordinates, with an empty set name, not from the waypoint table.
						AndroidMark m = AndroidMark.create(mCursor.getLong(0),
								new AndroidWaypoint(
										mCursor.getString(mCursor
												.getColumnIndex(KEY_RACE_MARK_NAME)),
										"",
										mCursor.getDouble(mCursor
												.getColumnIndex(KEY_RACE_MARK_LAT)),
										mCursor.getDouble(mCursor
												.getColumnIndex(KEY_RACE_MARK_LONGITUDE))),
								mCursor.getString(mCursor
										.getColumnIndex(KEY_RACE_MARK_ROUNDING)),
								mCursor.getString(mCursor
										.getColumnIndex(KEY_RACE_MARK_TYPE)));

						// Types other than S, F and M match no case, and the mark is dropped.
						// Course marks are added in cursor order, which follows mark_number.
						switch (m.getType()) {
						case 'S':
							race.setStartLine(m);
							break;
						case 'F':
							race.setFinishLine(m);
							break;
						case 'M':
							race.addMark(m);
							break;
						}

					} catch (InvalidWaypointException e) {
						// Really, this should never occur as we should have
						// validated Waypoint on entry
					}
				}
			}

			mCursor.close();

		} else {

			rCursor.close();
			race = null;
		}
		return race;
	}

	/**
	 * Return a Mark representing data from the waypoint database given a
	 * specific row ID.
	 */
	public AndroidMark fetchWaypointAsMark(long rowId) {

		// Builds a mark from a stored waypoint, using the waypoint row id as the mark id and empty
		// rounding and type. Returns null when no row matches or the constructor rejects the
		// values.
		Cursor c = fetchWaypointAsCursor(rowId);
		AndroidMark m = null;

		if (c.moveToFirst()) {
			try {

				m = AndroidMark.create(c.getLong(c
						.getColumnIndex(KEY_WP_ROWID)),
						new AndroidWaypoint(c.getString(c
								.getColumnIndex(KEY_WP_NAME)),
								c.getString(c.getColumnIndex(KEY_WP_SET_NAME)),
								c.getDouble(c.getColumnIndex(KEY_WP_LATITUDE)),
								c.getDouble(c
										.getColumnIndex(KEY_WP_LONGITUDE))), "",
						"");

			} catch (InvalidWaypointException e) {
				// This should never happen!
			}
		}

		c.close();
		return m;

	}

	public Cursor getAllRaces() {

		// The left outer join keeps races without marks. Counting mark.race_uuid counts only
		// matched rows, so such races show leg_count 0, and lines count too: a start line, three
		// marks and a finish line give 7. _id and race_uuid exist in both tables, so they are
		// qualified and aliased back.
		return mDb.query(RACE_DATABASE_TABLE
				+ " LEFT OUTER JOIN "
				+ MARK_DATABASE_TABLE
				+ " ON (race.race_uuid = mark.race_uuid)",
				new String[] {
						"race."
								+ KEY_RACE_ROWID
								+ " as "
								+ KEY_RACE_ROWID,
						KEY_RACE_NAME,
						KEY_RACE_START_TIME,
						KEY_RACE_FINISH_TIME,
						KEY_RACE_CURRENT_LEG,
						"race." + KEY_RACE_UUID + " as " + KEY_RACE_UUID,
						"race." + KEY_RACE_STATUS + " as " + KEY_RACE_STATUS,
						"count(" + MARK_DATABASE_TABLE + "."
								+ KEY_RACE_MARK_RACE_UUID + ") AS leg_count" },
				null, null, RACE_UUID_GROUP_BY, null,
				KEY_RACE_START_TIME + " desc");

	}

	public ArrayList<String[]> getAllRacesAsArrayList() {

		Cursor c = getAllRaces();

		ArrayList<String[]> races = new ArrayList<String[]>();

		if (c != null) {

			c.moveToPosition(-1);
			
			// Every column is read as a string, in getAllRaces order: _id, race_name, start_time,
			// finish_time, current_leg, race_uuid, race_status, leg_count.
			while (c.moveToNext()) {
				String[] row = new String[c.getColumnCount()];

				for (int i = 0; i < c.getColumnCount(); i++) {
					row[i] = c.getString(i);
				}

				races.add(row);
			}

		}

		c.close();
		return races;
	}

	public boolean deleteRace(String raceId) {

		// Deletes the marks, then the race, by UUID in one transaction. An exception rolls back
		// both and returns false, while a UUID that matches nothing still returns true.
		mDb.beginTransaction();

		try {
			mDb.delete(MARK_DATABASE_TABLE, KEY_RACE_MARK_RACE_UUID + "= ?",
					new String[] { raceId });

			mDb.delete(RACE_DATABASE_TABLE, KEY_RACE_UUID + "=?",
					new String[] { raceId });

			mDb.setTransactionSuccessful();

		} catch (Exception e) {
			return false;
		} finally {
			mDb.endTransaction();
		}

		return true;
	}

	public String copyToNewRace(String raceId) {
		return null;
	}

	public void addShortRaceToDb(String shortRaceId, String fromText,
			RaceManagerApplicationImpl.AddShortRaceCallback callback) {

		// Inserts a placeholder race holding only a fresh UUID, status NEW and the short id, and
		// reports the outcome through one callback method.
		String uuid = AndroidRace.generateUuid();

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_RACE_UUID, uuid);
		initialValues.put(KEY_RACE_STATUS, AndroidRace.RACE_STATUS_NEW);
		initialValues.put(KEY_RACE_SHORT_ID, shortRaceId);

		try {
			if (mDb.insertOrThrow(RACE_DATABASE_TABLE, KEY_RACE_ROWID,
					initialValues) > -1) {
				Log.d(TAG, "Race " + shortRaceId + " created");
				callback.onSuccess();
			} else {
				Log.d(TAG, "Race " + shortRaceId + " NOT created");
				callback.onFailure();
			}
		} catch (SQLiteConstraintException e) {

			// A second insert with the same short id breaks the unique index and lands here. The
			// stored row is then read to tell a named race apart from an unnamed placeholder.
			Cursor c = mDb.query(RACE_DATABASE_TABLE, new String[] {
					KEY_RACE_NAME, KEY_RACE_STATUS }, KEY_RACE_SHORT_ID
					+ " = ?", new String[] { shortRaceId }, null, null, null);

			// A stored race with a non-empty name reports that name and its status; a null or
			// empty name reports only that the race exists.
			if (c.moveToFirst() && !"".equals(c.getString(0)) && c.getString(0) != null) {
				
				Log.d(TAG, "Race " + shortRaceId + " already exists with name "
						+ c.getString(0) + " and STATUS of " + c.getInt(1));
				callback.onExistsWithInfo(c.getString(0), c.getInt(1));
			} else {
				Log.d(TAG, "Race " + shortRaceId + " already exists");
				callback.onExists();
			}

			c.close();
		}

	}

	public ArrayList<String> getRacesWithState(int raceStatus) {
		
		// Returns the short id of each race whose status equals raceStatus; the status is bound as
		// text.
		Cursor c = mDb.query(RACE_DATABASE_TABLE, new String[] { "race."
				+ KEY_RACE_SHORT_ID + " as " + KEY_RACE_SHORT_ID },
				KEY_RACE_STATUS + " = ?", new String[] { String
						.valueOf(raceStatus) }, null, null, null);

		ArrayList<String> races = new ArrayList<String>();

		if (c != null) {

			c.moveToPosition(-1);

			while (c.moveToNext()) {
				
				races.add(c.getString(0));

			}

		}

		c.close();
		return races;

	}

	public AndroidRace fetchRaceWithShortId(String shortId) {

		Cursor rCursor = fetchRaceAsCursorWithShortId(shortId);
		return populateRaceFromCursor(rCursor);

	}

	public void setRaceForDownloading(String shortRaceId) {

		// Moves a race only from NEW to AUTHD. Races in any other state, and unknown short ids,
		// match the where clause in no row and stay unchanged.
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_RACE_STATUS, AndroidRace.RACE_STATUS_AUTHD);

		mDb.update(RACE_DATABASE_TABLE, updateValues, KEY_RACE_SHORT_ID + "=?"
				+ " AND " + KEY_RACE_STATUS + "=?", new String[] {
				shortRaceId, String.valueOf(AndroidRace.RACE_STATUS_NEW) });

	}

	public int getRaceStatus(String shortRaceId) {

		// Returns the stored status for the short id, or -1 when no race has that id or its status
		// is null.
		Cursor c = mDb.query(RACE_DATABASE_TABLE,
				new String[] { KEY_RACE_STATUS }, KEY_RACE_SHORT_ID + " = ?",
				new String[] { shortRaceId }, null, null, null);

		if (c.moveToFirst()) {

			if (c.getString(0) != "" && c.getString(0) != null) {

				int status = c.getInt(0);
				c.close();
				return status;

			}

		}
		
		c.close();
		return -1;

	}

	/**
	 * Gets the distinct waypoint set names (sorted), followed by an entry for
	 * creating a new set
	 */

	public ArrayList<String> getUniqueSetNames() {

		// Distinct set names in ascending order. Nulls are skipped and the rest are trimmed after
		// the distinct step. "Create new set..." is always appended last, so an empty table still
		// yields a one-item list.
		Cursor c = mDb.query(true, WAYPOINT_DATABASE_TABLE,
				new String[] { KEY_WP_SET_NAME }, null, null, null, null,
				KEY_WP_SET_NAME + " ASC", null);

		ArrayList<String> mArrayList = new ArrayList<String>();

		c.moveToFirst();

		while (!c.isAfterLast()) {
			if (c.getString(0) != null)
				mArrayList.add(c.getString(0).trim());
			c.moveToNext();
		}
		mArrayList.add("Create new set...");
		c.close();
		return mArrayList;

	}

	public long addLogEntry(RaceLogEvent rle) {

		ContentValues initialValues = new ContentValues();

		// Every entry added here is stored with mine true and shared false, and its event type as
		// a one-character string. Returns the new row id, or -1 if the insert fails.
		initialValues.put(KEY_LOG_BOAT_ID, rle.getBoatId());
		initialValues.put(KEY_LOG_EVENT_TYPE, String.valueOf(rle.getEventType()));
		initialValues.put(KEY_LOG_BEARING, rle.getBearing());
		initialValues.put(KEY_LOG_LEG_NUMBER, rle.getLegNumber());
		initialValues.put(KEY_LOG_RACE_ID, rle.getRaceId());
		initialValues.put(KEY_LOG_LATIDUTDE, rle.getLatitude());
		initialValues.put(KEY_LOG_LONGITUDE, rle.getLongitude());
		initialValues.put(KEY_LOG_MINE, true);
		initialValues.put(KEY_LOG_SHARED, false);
		initialValues.put(KEY_LOG_SPEED, rle.getSpeed());
		initialValues.put(KEY_LOG_TIMESTAMP, rle.getTimestamp());

		long insertId = mDb.insert(LOG_DATABASE_TABLE, KEY_LOG_ROWID, initialValues);
		Log.d(TAG, "addLogEntry:: adding RaceLogEvent entry");

		return insertId;
		
	}

}
