/*
 * Keeps one current race, creating a default-named one when none is set, and turns the last
 * location fix and the chosen units into display strings for the mark screen. Leg changes go
 * through setCurrentLeg and incrementLeg into updateRace or setRaceAsFinished. Those notify the
 * leg listeners and save the race through persistRace, which also refreshes the race count on a
 * background task. Mark edits fetch a waypoint row from DbUtility as a mark and place it in the
 * race. currentLocation is refreshed only by getMarkInformation, so getDistanceToCurrentMark and
 * secondsSinceLastUpdate see the fix from the last such call.
 */
package com.zensaro.client.android.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zensaro.client.android.R;
import com.zensaro.client.android.SpeedAndDistanceUnits;
import com.zensaro.client.android.exception.LocationUnavailableException;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.model.AndroidWaypoint;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.util.DistanceUtil;
import com.zensaro.client.android.util.MarkNumberResolver;
import com.zensaro.client.android.util.RemainingTimeUtil;
import com.zensaro.model.MapItem;
import com.zensaro.model.Waypoint;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the race being sailed and answers the race screens. Unit choices are read lazily from the
 * race preferences and refreshed on any shared preference change. The race change listener list
 * stays null until the first registration.
 */
public class RaceManagerImpl implements RaceManager, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Upper bound on the addLocation history. The list is created with room for 51 because a new
     * fix is added before the oldest is dropped.
     */
    private static final int LOCATION_MAX_LENGTH = 50;

    private static final String TAG = "RaceManagerImpl";

    /**
     * Set only in getMarkInformation from the race location manager, and null until a fix exists;
     * the other readers depend on that call having run first.
     */
    private Location currentLocation;

    /**
     * Null until setRace or createNewRace runs. getCurrentRace fills it on demand, but
     * setRaceStart, getStartMidwayPoint and reorderMarkPosition read this field directly and so do
     * not trigger creation.
     */
    private AndroidRace race;

    /**
     * The four unit choices are null until their private getter or onSharedPreferenceChanged loads
     * them from the race preferences, so the code reads them only through those getters.
     */
    private SpeedAndDistanceUnits largeDist;

    private SpeedAndDistanceUnits smallDist;

    private SpeedAndDistanceUnits speed;

    private SpeedAndDistanceUnits declination;

    /**
     * Created eagerly, unlike raceChangeListeners. incrementLeg and unRegisterAsLegListener walk
     * this list without a null check, so it must never be reset to null.
     */
    private ArrayList<RaceLegChangeListener> raceLegChangeListeners = new ArrayList<RaceLegChangeListener>();

    /**
     * Stays null until registerAsRaceChangeListener first runs; notifyRaceChangeListeners and the
     * unregister method check for that.
     */
    private ArrayList<RaceChangeListener> raceChangeListeners;

    /**
     * Created on the first addLocation call and then kept as a rolling window of the newest fixes.
     */
    private ArrayList<Location> locations;

    private RaceManagerApplication app;

    private DbUtility dbUtil;

    public RaceManagerImpl(RaceManagerApplication app, DbUtility dbUtil) {
        this.app = app;
        this.dbUtil = dbUtil;
        // After this registration, every change in the default shared preferences calls
        // onSharedPreferenceChanged, whatever the key.
        PreferenceManager.getDefaultSharedPreferences(app.getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void setRace(final String raceUuid) {
        // Replaces the race straight from the database, without saving preferences or telling race
        // change listeners, unlike the overload below.
        race = dbUtil.fetchRace(raceUuid);
    }

    @Override
    public void setRace(final AndroidRace r) {
        race = r;
        // The field is assigned before preferences are saved and listeners are told, so a listener
        // that calls getCurrentRace sees the new race.
        app.getRacePreferences().savePreferences();
        notifyRaceChangeListeners();
    }

    @Override
    public float getDistanceToCurrentMark() throws LocationUnavailableException {
        if (currentLocation == null) {
            throw new LocationUnavailableException();
        }
        // With no waypoint for the current leg, results[0] keeps its default and the method
        // returns 0. Otherwise the result is the metre distance to the leg's last waypoint.
        float[] results = new float[1];
        Waypoint[] wps = getCurrentRace().getCurrentLegWaypoint();
        if (wps != null && wps.length > 0) {
            Location.distanceBetween(
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    wps[wps.length - 1].getLatitude(), wps[wps.length - 1].getLongitude(),
                    results);
        }
        return results[0];
    }

    @Override
    public String[] getEmptyMarkInformation() {
        // Fourteen slots addressed by the interface key constants. The dashed entries are
        // placeholders shown while there is no data, and the unit label slots are then filled so
        // the labels match the chosen units even without a fix.
        String[] sResults = {"-.--", "", "-.--", "", "", "", "-.-", "-:--:--", "-.-", "---", "", "", "", ""};
        sResults[MARK_COG_SYMBOL_KEY] = app.getContext().getString(R.string.text_cog_prefix) +
                app.getContext().getString(getDeclination().getShortNameResId()) +
                app.getContext().getString(R.string.text_cog_suffix);
        sResults[MARK_SOG_SYMBOL_KEY] = app.getContext().getString(R.string.text_sog_prefix) +
                app.getContext().getString(getSpeed().getShortNameResId()) +
                app.getContext().getString(R.string.text_sog_suffix);
        sResults[MARK_VMG_SYMBOL_KEY] = app.getContext().getString(R.string.text_vmg_prefix) +
                app.getContext().getString(getSpeed().getShortNameResId()) +
                app.getContext().getString(R.string.text_vmg_suffix);
        sResults[MARK_DISTANCE_SYMBOL_KEY] = app.getContext().getString(R.string.text_dtm_prefix) +
                app.getContext().getString(getLargeDist().getShortNameResId()) +
                app.getContext().getString(R.string.text_dtm_suffix);
        sResults[MARK_BEARING_SYMBOL_KEY] = app.getContext().getString(R.string.text_btm_prefix) +
                app.getContext().getString(getDeclination().getShortNameResId()) +
                app.getContext().getString(R.string.text_btm_suffix);
        return sResults;
    }

    @Override
    public String[] getMarkInformation(final int markNumber) throws LocationUnavailableException {
        final AndroidMark mark = getCurrentRace().getCurrentLegMark();
        // Refreshes the shared fix before the branch below. In the no-mark or finished case a null
        // fix is allowed and simply yields placeholders.
        currentLocation = app.getRaceLocationManager().getLastLocation();
        String[] sResults;
        // The live figures are computed only when there is a current leg mark and the race is
        // still running; in that case a missing fix raises LocationUnavailableException.
        if (mark != null && !getCurrentRace().isRaceHasFinished()) { // in a leg, let's get some information!
            if (currentLocation == null) {
                throw new LocationUnavailableException();
            }
            sResults = getEmptyMarkInformation();

            sResults[MARK_NAME_KEY] = mark.getWaypoint().getName();
            sResults[MARK_ROUNDING_KEY] = mark.getRounding();

            final float[] results = mark.getDistanceAndBearingFromLocation(currentLocation);
            final float distance = results[0];
            float bearing = results[1];
            // The bearing is shifted into 0..360 before declination is applied, so -90 becomes
            // 270.
            if (bearing < 0 && bearing >= -180) {
                sResults[MARK_BEARING_KEY] = DistanceUtil.zeroDForm.format(calculateDeclination(bearing + 360, currentLocation)) + DistanceUtil.DEGREES_SYMBOL;
            }
            else {
                sResults[MARK_BEARING_KEY] = DistanceUtil.zeroDForm.format(calculateDeclination(bearing, currentLocation)) + DistanceUtil.DEGREES_SYMBOL;
            }
            // Velocity made good is cos(bearing to mark minus course over ground) times speed in
            // base units. For example, with bearing 90, course 30 and speed 5 the cosine of 60
            // degrees gives 2.5. The raw bearing is used here because the cosine is unchanged by
            // adding 360.
            final double vmgBaseUnits = Math.cos(Math.toRadians(bearing - currentLocation.getBearing())) * currentLocation.getSpeed();
            sResults[MARK_VMG_KEY] = padOneDecimal(DistanceUtil.oneDForm.format(vmgBaseUnits * getSpeed().getUnitMultiplier()));
            // Time to the mark is distance divided by VMG, in whole seconds, so 1000 at 2.5 gives
            // 400. A zero or negative VMG means the boat is not closing, and the placeholder is
            // shown.
            if (vmgBaseUnits > 0) {
                sResults[MARK_TTL_KEY] = RemainingTimeUtil.getFormatttedRemaingTime((int) (results[0] / vmgBaseUnits));
            }
            else {
                sResults[MARK_TTL_KEY] = "-:--:--";
            }
            // Distances shorter than one large unit, measured in standard units, are shown in
            // small units with no decimals; longer ones use large units with one decimal. If a
            // large unit were worth 1000 standard units, 800 would land here and 1500 in the else
            // branch. Both branches also rewrite the long and short unit labels.
            if (distance < getLargeDist().getUnitMultiplierToStandardUnit()) {
                sResults[MARK_DISTANCE_KEY] = DistanceUtil.zeroDForm.format(distance * getSmallDist().getUnitMultiplier());
                sResults[MARK_DISTANCE_SYMBOL_KEY] = app.getContext().getString(R.string.text_dtm_prefix) +
                        app.getContext().getString(getSmallDist().getShortNameResId()) +
                        app.getContext().getString(R.string.text_dtm_suffix);
                sResults[MARK_DISTANCE_SYMBOL_SHORT_KEY] = app.getContext().getString(getSmallDist().getShortNameResId());
            }
            else {
                sResults[MARK_DISTANCE_KEY] = padOneDecimal(DistanceUtil.oneDForm.format(distance * getLargeDist().getUnitMultiplier()));
                sResults[MARK_DISTANCE_SYMBOL_KEY] = app.getContext().getString(R.string.text_dtm_prefix) +
                        app.getContext().getString(getLargeDist().getShortNameResId()) +
                        app.getContext().getString(R.string.text_dtm_suffix);
                sResults[MARK_DISTANCE_SYMBOL_SHORT_KEY] = app.getContext().getString(getLargeDist().getShortNameResId());
            }
            sResults[MARK_BEARING_SYMBOL_KEY] = app.getContext().getString(R.string.text_btm_prefix) +
                    app.getContext().getString(getDeclination().getShortNameResId()) +
                    app.getContext().getString(R.string.text_btm_suffix);
            // Course over ground goes through the same magnetic conversion as the bearing. The
            // fallback branch below formats speed and course without padOneDecimal or
            // calculateDeclination.
            sResults[COG_KEY] = DistanceUtil.zeroDForm.format(calculateDeclination(currentLocation.getBearing(), currentLocation)) + DistanceUtil.DEGREES_SYMBOL;
            sResults[SOG_KEY] = padOneDecimal(DistanceUtil.oneDForm.format(currentLocation.getSpeed() * getSpeed().getUnitMultiplier()));
            sResults[MARK_SOG_SYMBOL_KEY] = app.getContext().getString(R.string.text_sog_prefix) +
                    app.getContext().getString(getSpeed().getShortNameResId()) +
                    app.getContext().getString(R.string.text_sog_suffix);
            sResults[MARK_VMG_SYMBOL_KEY] = app.getContext().getString(R.string.text_vmg_prefix) +
                    app.getContext().getString(getSpeed().getShortNameResId()) +
                    app.getContext().getString(R.string.text_vmg_suffix);
        }
        else { // we have either no current mark or the race has finished
            // Starts from placeholders; speed and course are added only when a fix is available.
            sResults = getEmptyMarkInformation();
            if (currentLocation != null) {
                sResults[SOG_KEY] = DistanceUtil.oneDForm.format(currentLocation.getSpeed() * getSpeed().getUnitMultiplier());
                sResults[COG_KEY] = DistanceUtil.zeroDForm.format(currentLocation.getBearing());
            }

        }
        return sResults;
    }

    /**
     * calculates magnetic declination if the user has selected to display bearings
     * in magnetic heading, else the passed bearing is returned unmolested.
     *
     * @param bearing         the true bearing to be converted
     * @param currentLocation the current location of the user
     * @return the converted bearing
     */
    private float calculateDeclination(final float bearing, Location currentLocation) {
        // Magnetic mode is recognised by comparing the chosen unit's short-name resource id
        // against the magnetic one.
        if (getDeclination().getShortNameResId() == R.string.text_compass_declination_magnetic_short_name) { // we're dealing with magnetic values
            // GeomagneticField takes the fix's own coordinates, altitude and epoch-millisecond
            // time, so the declination matches where and when the fix was taken.
            GeomagneticField field = new GeomagneticField(
                    (float) currentLocation.getLatitude(),
                    (float) currentLocation.getLongitude(),
                    (float) currentLocation.getAltitude(),
                    currentLocation.getTime()
            );
            float magDeclination = field.getDeclination();
            // Wraps the sum back into range. For example, 355 plus 10 gives 5, and 2 minus 5 gives
            // 357; a sum of exactly 360 is left as 360.
            float result = bearing + magDeclination;
            if (result > 360) {
                result -= 360;
            }
            else if (result < 0) {
                result += 360;
            }
            return result;
        }
        return bearing;
    }

    private String padOneDecimal(String s) {

        // Gives short whole-number output a tenths digit, so "3" becomes "3.0" and "12" becomes
        // "12.0". A string of four or more characters, or one that already has a dot, is returned
        // as is.
        if (s.length() < 4 && !s.contains(".")) {
            s += ".0";
        }
        return s;
    }

    @Override
    public int getCurrentLeg() {
        int leg = getCurrentRace().getCurrentLeg();

        // Leg 0 is the start leg. With no start line end set there is nothing to cross, so this
        // getter writes leg 1 back into the race as a side effect.
        if (leg == 0 && !isStartLineSet()) {
            getCurrentRace().setCurrentLeg(1);
            leg = 1;
        }
        return leg;
    }

    @Override
    public CharSequence getCurrentLegNumberSymbol() {
        int leg = getCurrentLeg();

        // With three marks, leg 0 shows the start symbol, legs 1 to 3 show their number, and leg 4
        // or more shows the finish symbol.
        return leg == 0 ? app.getContext().getString(R.string.mark_view_start_symbol) :      // start symbol
                leg > getMarkListLength() ? app.getContext().getString(R.string.mark_view_finish_symbol) :    // finish symbol
                        String.valueOf(leg);
    }

    @Override
    public boolean setCurrentLeg(final int newLegNumber) {
        boolean success = true;
        // Legs 0 through the mark count are ordinary legs and return true. For example, with three
        // marks, 0 to 3 go to updateRace.
        if (getCurrentRace().getMarkList().size() >= newLegNumber && newLegNumber >= 0) {    // we are in the given leg
            updateRace(newLegNumber);
        }
        else {
            // The leg just past the last mark is the finish line leg. If no finish line end exists
            // the race is finished at once and true is returned; otherwise the leg is stored
            // through updateRace but false is returned.
            if (newLegNumber == getMarkListLength() + 1) {
                if (getCurrentRace().getFinishLinePort() == null && getCurrentRace().getFinishLineStarboard() == null) {
                    setRaceAsFinished();
                    return success;
                }
                updateRace(newLegNumber);
            }
            else {
                // Two past the last mark stores the leg number, finishes the race and returns
                // true. With three marks that is leg 5.
                if (newLegNumber == getMarkListLength() + 2) {
                    getCurrentRace().setCurrentLeg(newLegNumber);
                    setRaceAsFinished();
                    return success;
                }
                // Any other number, such as -1 or 6 with three marks, changes only the finished
                // flag and returns false.
                getCurrentRace().setRaceHasFinished(false);
            }
            success = false;
        }
        return success;
    }

    @Override
    public void setRaceAsFinished() {
        // Stamps the finish time at the moment of this call. The leg number is left as it is.
        getCurrentRace().setRaceHasFinished(true);
        getCurrentRace().setFinishTime(new Date());
        if (raceLegChangeListeners != null && raceLegChangeListeners.size() > 0) {
            for (RaceLegChangeListener l : raceLegChangeListeners) {
                l.raceHasFinished();
            }
        }
        app.getRaceManager().persistRace();
    }

    private void updateRace(final int newLegNumber) {
        // Clearing the finished flag means that stepping back from the finish reopens the race.
        getCurrentRace().setCurrentLeg(newLegNumber);
        getCurrentRace().setRaceHasFinished(false);
        if (raceLegChangeListeners != null && raceLegChangeListeners.size() > 0) {
            for (RaceLegChangeListener l : raceLegChangeListeners) {
                l.raceLegChanged(newLegNumber);
            }
        }
        app.getRaceManager().persistRace();
    }

    @Override
    public void addMark(final long rowId, final String rounding, final char type) {
        AndroidRace r = getCurrentRace();
        // Fetches the waypoint row as a new mark, then gives it the caller's rounding and type
        // before it joins the race.
        AndroidMark m = dbUtil.fetchWaypointAsMark(rowId);
        m.setRounding(rounding);
        m.setType(type);
        // The mark number returned by the race keys the race-mark row insert, and that row's id is
        // stored back on the race.
        final Integer markNumber = r.addMark(m);
        r.setMarkDbId(markNumber, dbUtil.insertRaceMark(r.getUuid(), m, markNumber));
        r.setRaceHasFinished(false);
        // Only the first mark triggers a full race save; later marks are stored through the
        // race-mark row insert above.
        if (markNumber == 1) {
            persistRace();
        }
    }

    @Override
    public boolean updateMark(final long rowId, final int legNumber) {
        boolean success = true;
        // Leg numbers below -1 are MarkNumberResolver codes for the start and finish line ends.
        // Any value that matches no case still reaches the distance recalculation.
        if (legNumber < -1) {
            switch (legNumber) {
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                    getCurrentRace().setFinishLineStarboard(dbUtil.fetchWaypointAsMark(rowId));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                    getCurrentRace().setFinishLinePort(dbUtil.fetchWaypointAsMark(rowId));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                    getCurrentRace().setStartLineStarboard(dbUtil.fetchWaypointAsMark(rowId));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                    getCurrentRace().setStartLinePort(dbUtil.fetchWaypointAsMark(rowId));
                    break;
                default:
                    break;
            }
            getCurrentRace().recalculateMarkDistances();
        }
        else if (legNumber < getCurrentRace().getMarkList().size()) {
            // Replaces an existing course mark in place but keeps the old mark's rounding and
            // type. This branch does not save; it only flags the marks as updated.
            AndroidRace r = getCurrentRace();
            AndroidMark oldMark = getCurrentRace().getMarkList().get(legNumber);
            AndroidMark m = dbUtil.fetchWaypointAsMark(rowId);
            m.setRounding(oldMark.getRounding());
            m.setType(oldMark.getType());
            r.getMarkList().set(legNumber, m);
            r.recalculateMarkDistances();
            r.setMarksUpdated();
        }
        else {
            success = false;
        }
        return success;
    }

    @Override
    public void addStartMark(final long rowId, final String rounding) {
        final AndroidRace r = getCurrentRace();
        final AndroidMark m = dbUtil.fetchWaypointAsMark(rowId);
        // Rounding code "pl" fills the port end and "sl" the starboard end. Any other code leaves
        // the line unchanged, yet the race is still flagged and saved.
        m.setType('S');
        if (rounding.equals("pl")) {
            m.setRounding("pl");
            r.setStartLinePort(m);
        }
        else if (rounding.equals("sl")) {
            m.setRounding("sl");
            r.setStartLineStarboard(m);
        }
        r.setMarksUpdated();
        persistRace();
    }

    @Override
    public void addFinishMark(final long rowId, final String rounding) {
        final AndroidRace r = getCurrentRace();
        final AndroidMark m = dbUtil.fetchWaypointAsMark(rowId);
        // Same flow as addStartMark, for the finish line ends with type 'F'.
        m.setType('F');
        if (rounding.equals("pl")) {
            m.setRounding("pl");
            r.setFinishLinePort(m);
        }
        else if (rounding.equals("sl")) {
            m.setRounding("sl");
            r.setFinishLineStarboard(m);
        }
        r.setMarksUpdated();
        persistRace();
    }

    @Override
    public int getMarkListLength() {
        return getCurrentRace().getMarkList().size();
    }

    @Override
    public boolean isStartLineSet() {
        // Either end alone counts as a start line; getCurrentLeg and getNextMark rely on this.
        return getCurrentRace().getStartLinePort() != null || getCurrentRace().getStartLineStarboard() != null;
    }

    @Override
    public boolean isFinishLineSet() {
        return getCurrentRace().getFinishLinePort() != null || getCurrentRace().getFinishLineStarboard() != null;
    }

    @Override
    public void addLocation(final Location l) {
        if (locations == null) {
            locations = new ArrayList<Location>(LOCATION_MAX_LENGTH + 1);
        }
        locations.add(l);
        // Keeps only the newest 50 fixes by dropping the oldest after each add.
        if (locations.size() > LOCATION_MAX_LENGTH) {
            locations.remove(0);
        }
    }

    @Override
    public boolean addMark(String courseId, AndroidWaypoint wp) {
        return false;
    }


    @Override
    public boolean createNewRace() {
        Context c = app.getContext();
        // The default name joins the localized prefix, the application's next race count and the
        // localized suffix.
        race = AndroidRace.create(AndroidRace.NameBuilder(
                c.getText(R.string.default_race_name_prefix).toString(),
                String.valueOf(app.getNextRaceCount()),
                c.getText(R.string.default_race_name_suffix).toString()
        ));
        // The new race is saved to preferences and tagged as an analytics event before its success
        // is reported.
        app.getRacePreferences().savePreferences();
        app.getLocalyticsSession().tagEvent("New Race Created");
        return race != null;
    }

    @Override
    public Cursor fetchRace() {
        return null;
    }




    @Override
    public AndroidRace getCurrentRace() {
        // Creates a race when none is set. If creation fails this returns null, and most callers
        // here dereference the result without checking.
        return race == null ? (createNewRace() ? race : null) : race;
    }

    @Override
    public void incrementLeg() {
        final AndroidRace currentRace = getCurrentRace();
        // Legs 0 and 1 both map to index 0, so leaving the start also stamps the first mark. The
        // finish line leg has no mark to stamp.
        if (getCurrentMarkIndex() < getMarkListLength()) {
            currentRace.getMarkList().get(getCurrentMarkIndex()).setTimeArrived(new Date());
        }
        currentRace.setMarksUpdated();
        // Advancing through setCurrentLeg gives the same finish handling as a manual leg change,
        // including reaching the finish leg.
        setCurrentLeg(getCurrentLeg() + 1);
        Log.d(TAG, "Incrementing Leg: CurrentLeg: " + getCurrentLeg() + ". MarkListLength: " + getMarkListLength());
        // Checked after advancing, so moving off the start leg marks the race as started, and
        // the leg listeners hear of the start once.
        if (getCurrentLeg() > 0) {
            if (!currentRace.isRaceHasStarted()) {
                for (RaceLegChangeListener l : raceLegChangeListeners) {
                    l.raceHasStarted();
                }
            }
            currentRace.setRaceHasStarted(true);
        }
        // For ordinary legs updateRace has already sent raceLegChanged, so listeners receive it
        // again here. After a finish they also receive the leg number past the last mark.
        for (RaceLegChangeListener l : raceLegChangeListeners) {
            l.raceLegChanged(getCurrentLeg());
        }
        // Saves without the immediate flag, like persistRace().
        currentRace.persist(dbUtil, false);
    }

    @Override
    public void persistRace() {
        persistRace(false);
    }

    @Override
    public void persistRace(final boolean immediately) {
        // A missing race is logged to Crashlytics rather than thrown, and the race count refresh
        // below runs either way.
        if (race != null) {
            race.persist(dbUtil, immediately);
        }
        else {
            Crashlytics.logException(new NullPointerException("this.race is null!"));
        }

        // Runs the race count update off the calling thread; nothing waits for it to finish.
        new AsyncTask<Void, String, Void>() {
            @Override
            protected Void doInBackground(Void... rows) {
                app.updateRaceCount();
                return null;
            }
        }.execute();
    }

    @Override
    public void setRaceStart(Date startTime) {
        // Changes the race's existing start time object in place. It needs both the race field and
        // its start time to be non-null.
        race.getStartTime().setTime(startTime);
    }


    @Override
    public int secondsSinceLastUpdate() {
        // The difference is between two epoch-millisecond values, so the result is in
        // milliseconds. It needs a fix from an earlier getMarkInformation call.
        return (int) (System.currentTimeMillis() - currentLocation.getTime());
    }

    @Override
    public ArrayList<AndroidMark> getStartLineAsList() {
        ArrayList<AndroidMark> start = new ArrayList<AndroidMark>();
        // Returns zero, one or two ends, with port before starboard.
        if (getCurrentRace().getStartLinePort() != null) start.add(getCurrentRace().getStartLinePort());
        if (getCurrentRace().getStartLineStarboard() != null) start.add(getCurrentRace().getStartLineStarboard());
        return start;
    }

    @Override
    public ArrayList<AndroidMark> getFinishLineAsList() {
        ArrayList<AndroidMark> finish = new ArrayList<AndroidMark>();
        if (getCurrentRace().getFinishLinePort() != null) finish.add(getCurrentRace().getFinishLinePort());
        if (getCurrentRace().getFinishLineStarboard() != null) finish.add(getCurrentRace().getFinishLineStarboard());
        return finish;
    }

    public int getCurrentMarkIndex() {
        // Legs 0 and 1 both map to index 0, and leg n maps to n minus 1, so leg 3 gives index 2.
        return getCurrentLeg() < 1 ? 0 : getCurrentLeg() - 1;
    }

    @Override
    public MapItem getNextMark() {
        MapItem item = null;   //this is what we returned IF something doesn't get set!
        final int currentLeg = getCurrentLeg();
        final AndroidRace r = getCurrentRace();
        // A finished race yields null.
        if (!r.isRaceHasFinished()) {
            // On the start leg the target is the whole line when both ends exist, or the single
            // end that exists. Otherwise it is the current leg's last waypoint.
            if (currentLeg == 0 &&
                    r.getStartLinePort() != null && r.getStartLinePort().getWaypoint() != null &&
                    r.getStartLineStarboard() != null && r.getStartLineStarboard().getWaypoint() != null) {
                item = MapItem.create(r.getStartLinePort().getWaypoint(), r.getStartLineStarboard().getWaypoint(), app.getContext().getString(R.string.text_start_line));
            }
            else if (currentLeg == 0 && r.getStartLinePort() != null && r.getStartLinePort().getWaypoint() != null) {
                item = MapItem.create(r.getStartLinePort().getWaypoint());
            }
            else if (currentLeg == 0 && r.getStartLineStarboard() != null && r.getStartLineStarboard().getWaypoint() != null) {
                item = MapItem.create(r.getStartLineStarboard().getWaypoint());
            }
            else {
                // A NullPointerException here stops racing and leaves the result null; other
                // exceptions are not caught.
                try {
                    item = MapItem.create(r.getCurrentLegWaypoint()[(r.getCurrentLegWaypoint().length) - 1]);
                } catch (NullPointerException e) {
                    Log.d(TAG, "NPE trying to create MapItem");
                    app.stopRacing();
                }

            }
        }
        return item;
    }

    @Override
    public void registerAsLegListener(final RaceLegChangeListener l) {
        if (raceLegChangeListeners == null) {
            raceLegChangeListeners = new ArrayList<RaceLegChangeListener>();
        }
        // contains uses equals, so registering the same listener twice keeps one entry.
        if (!raceLegChangeListeners.contains(l)) {
            raceLegChangeListeners.add(l);
        }
    }

    @Override
    public void unRegisterAsLegListener(final RaceLegChangeListener l) {
        // Relies on the eagerly created list; there is no null check.
        if (raceLegChangeListeners.contains(l)) {
            raceLegChangeListeners.remove(l);
        }
    }

    @Override
    public void registerAsRaceChangeListener(RaceChangeListener l) {
        if (raceChangeListeners == null) {
            raceChangeListeners = new ArrayList<RaceChangeListener>();
        }
        if (!raceChangeListeners.contains(l)) {
            raceChangeListeners.add(l);
        }
    }

    @Override
    public void unRegisterAsRaceChangeListener(RaceChangeListener l) {
        if (raceChangeListeners != null && raceChangeListeners.contains(l)) {
            raceChangeListeners.remove(l);
        }
    }

    @Override
    public void notifyRaceChangeListeners() {
        if (raceChangeListeners != null && raceChangeListeners.size() > 0) {
            // A copy, as a listener may stop racing, and so unregister, while it is told.
            for (RaceChangeListener l : new ArrayList<RaceChangeListener>(raceChangeListeners)) {
                l.onRaceChanged();
            }
        }
    }

    @Override
    public Waypoint getStartMidwayPoint() { // may return null!
        // Tries the start midpoint first, then the port end, then the starboard end. It reads the
        // race field directly, so it needs a race to be set.
        return race.getStartMidPoint() != null ? race.getStartMidPoint().getWaypoint() :
                race.getStartLinePort() != null ? race.getStartLinePort().getWaypoint() :
                        race.getStartLineStarboard() != null ? race.getStartLineStarboard().getWaypoint() :
                                null;
    }

    @Override
    public AndroidMark removeMark(final int markId) {
        // Delegates to the race and does not save it.
        return getCurrentRace().removeMark(markId);
    }

    @Override
    public void reorderMarkPosition(int from, int to) {
        // Reorders through the race field directly, then flags the marks and saves.
        race.reorderMarkPosition(from, to);
        getCurrentRace().setMarksUpdated();
        persistRace();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloads all four units whatever the key. Enum.valueOf throws IllegalArgumentException if
        // a stored name is not a constant of SpeedAndDistanceUnits.
        largeDist = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getLargeDistanceUnit());
        smallDist = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getSmallDistanceUnit());
        speed = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getSpeedUnit());
        declination = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getDeclinationUnit());
    }

    private SpeedAndDistanceUnits getLargeDist() {
        // Loads the cached unit on first use; the other three getters follow the same pattern.
        if (largeDist == null) {
            largeDist = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getLargeDistanceUnit());
        }
        return largeDist;
    }

    private SpeedAndDistanceUnits getSmallDist() {
        if (smallDist == null) {
            smallDist = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getSmallDistanceUnit());
        }
        return smallDist;
    }

    private SpeedAndDistanceUnits getSpeed() {
        if (speed == null) {
            speed = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getSpeedUnit());
        }
        return speed;
    }

    private SpeedAndDistanceUnits getDeclination() {
        if (declination == null) {
            declination = SpeedAndDistanceUnits.valueOf(app.getRacePreferences().getDeclinationUnit());
        }
        return declination;
    }

    @Override
    public boolean deleteRace(String raceId) {
        return dbUtil.deleteRace(raceId);
    }

    @Override
    public AndroidRace copyToNewRace(String raceUuid, String prefix, String suffix) {
        // Needs fetchRace to find the race; the copy then gets a fresh uuid and is reset as new
        // before it is renamed.
        AndroidRace r = dbUtil.fetchRace(raceUuid);
        r.regenerateUuid();
        r.makeRaceAsNew();
        // The new name is the old name plus the prefix, then the count of races already using that
        // base name and suffix plus one. With 2 existing races the number is 3.
        r.setName(AndroidRace.NameBuilder(r.getName() + prefix, String.valueOf(dbUtil.getRaceCountWithDefaultName(r.getName() + prefix, suffix) + 1), suffix));
        r.setMarksUpdated();
        // Saved with the immediate flag, so the copy is stored before it is returned.
        r.persist(dbUtil, true);
        return r;
    }
}
