/*
 * Holds a race course as an ordered list of marks plus separate start and finish line ends, and
 * keeps the derived distances, bearings and line midpoints current as the course is edited.
 * addMark sends 'S' and 'F' marks to the line setters and appends the others. Every edit to marks
 * or line ends sets marksChanged, which persist clears after a successful database update.
 * recalculateMarkDistances rebuilds the distance and bearing chain and uses LineCrossingWatcher to
 * put the line ends on their proper sides. currentLeg picks the current target: 0 is the start
 * line, 1 to marks.size() are marks, and any higher value is the finish line.
 */
package com.zensaro.client.android.model;

import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.zensaro.client.android.application.LineCrossingWatcher;
import com.zensaro.client.android.application.LineCrossingWatcherImpl;
import com.zensaro.client.android.util.DbUtility;
import com.zensaro.client.android.util.DistanceUtil;
import com.zensaro.model.InvalidWaypointException;
import com.zensaro.model.Race;
import com.zensaro.model.Waypoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class AndroidRace extends Race {
	
	private static final String TAG = "Race";
	/**
	 * Stays null until the first successful insert; persist uses null to choose between insert and
	 * update, and makeRaceAsNew sets it back to null.
	 */
	Long _id;
	
	Calendar startTimeOffset = null;
	boolean raceHasStarted = false;
	boolean raceHasFinished = false;
	
	/**
	 * The constructor replaces this initial list with a synchronized one. Each mark's distance and
	 * bearing are measured from the mark before it; the first mark is measured from the start
	 * midpoint.
	 */
	@Expose
    List<AndroidMark> marks = new LinkedList<AndroidMark>();
	
	
	/**
	 * Set only while recalculateMarkDistances checks one line, then cleared again.
	 */
	private LineCrossingWatcher linecheck;
    @Expose
    private AndroidMark startLinePort;
    @Expose
    private AndroidMark startLineStarboard;
    /**
     * Only set when both start ends exist and a valid midpoint can be made. It is built with an
     * empty type, so AndroidMark.create gives it type 'U'.
     */
    AndroidMark startMidPoint;

    /**
     * @return the startLinePort
     */
    public AndroidMark getStartLinePort() {
		return startLinePort;
	}

	/**
	 * @return the startLineStarboard
	 */
	public AndroidMark getStartLineStarboard() {
		return startLineStarboard;
	}

	/**
	 * @return the finishLinePort
	 */
	public AndroidMark getFinishLinePort() {
		return finishLinePort;
	}

	/**
	 * @return the finishLineStarboard
	 */
	public AndroidMark getFinishLineStarboard() {
		return finishLineStarboard;
	}

	@Expose
	private AndroidMark finishLinePort;
    @Expose
    private AndroidMark finishLineStarboard;
    /**
     * Follows the same rules as startMidPoint, using the two finish ends.
     */
    AndroidMark finishMidPoint;

	/**
     * The status of the race
     */
	private int status;

	/**
	 * Example with 3 marks: 0 means the start line, 2 means marks.get(1), and 4 means the finish
	 * line.
	 */
	int currentLeg = 0;
	
    /**
     * Joins prefix, middle part and suffix with single spaces, skipping an empty prefix or suffix.
     */    
	public static String NameBuilder(String prefix, String middle, String suffix) {
		// A null prefix or suffix throws NullPointerException on length(). Example: ("", "Race",
		// "2") gives "Race 2".
		StringBuilder name = new StringBuilder();
		if (prefix.length() > 0) {
			name.append(prefix).append(" ");
		}
		name.append(middle);
		if (suffix.length() > 0) {
			name.append(" ").append(suffix);
		}
		return name.toString();
	}
	
	/**
	 * Private, so new races come from create.
	 */
	private AndroidRace() {
		super();
		marks = Collections.synchronizedList(new LinkedList<AndroidMark>());
	}
	
	public static AndroidRace create(String raceName) {
		AndroidRace race=new AndroidRace();
		race.setUuid(generateUuid());
		// The start time is rounded up to the top of the next hour. For example, 14:37:22 becomes
		// 15:37:22 after adding an hour and then 15:00:00 after the minute and second are set.
		// Milliseconds are left as they were.
		race.setStartTime(Calendar.getInstance());
		race.setName(raceName);
		race.getStartTime().add(Calendar.HOUR, 1);
		race.getStartTime().set(Calendar.MINUTE, 0);
		race.getStartTime().set(Calendar.SECOND, 00);
		race.setFinishTime(Calendar.getInstance());
		return race;
	}
	
	public static String generateUuid() {
		return "ra__"+UUID.randomUUID().toString();
	}
	
	public void regenerateUuid() {
		setUuid(generateUuid());
	}
	
	public Long getId() {
		return _id;
	}

	public void setId(Long id) {
		_id = id;
	}

	

	/**
	 * @return the offsetTime
	 */
	public Calendar getStartTimeOffset() {
		return startTimeOffset;
	}

	/**
	 * @param offsetTime
	 *            the offsetTime to set
	 */
	public void setStartTimeOffset(Calendar offsetTime) {
		this.startTimeOffset = offsetTime;
	}

	/**
	 * Updates the existing Calendar in place, so a Calendar offset must already be set or this
	 * throws NullPointerException.
	 */
	public void setStartTimeOffset(Date dateTime) {
		startTimeOffset.setTime(dateTime);
	}
	
	/**
	 * Dirty flag. Mark and line edits set it, and it is cleared only after updateRace succeeds.
	 */
	boolean marksChanged = false;
	/**
	 * @return the marks
	 */
	public List<AndroidMark> getMarkList() {
		// Returns the live list and not a copy. Edits made through it skip marksChanged and skip
		// the distance recalculation.
		return marks;
	}

	public boolean getMarksChanged() {
		return marksChanged;
	}

	/**
	 * With immediately set, the write runs on the calling thread. Otherwise it runs in an
	 * AsyncTask background thread. Either way the success result is dropped.
	 */
	public void persist(final DbUtility dbUtil, final boolean immediately) {
		
		if (immediately) {
			persist(dbUtil, this);
		} else {
			new AsyncTask<AndroidRace, String, Void>() {

				@Override
				protected Void doInBackground(AndroidRace... rows) {
					persist(dbUtil, rows[0]);
					return null;
				}				
			}.execute(this);
		}
	}

	private boolean persist(DbUtility dbUtil, AndroidRace race) {
		// A positive insert result is taken as the new row id. The method then calls itself so
		// that the now-saved race goes through updateRace. If the insert fails, _id stays null and
		// false is returned.
		if (race._id == null) { // a new race object!
			long returnCode = dbUtil.insertRace(race);
			if (returnCode > 0) {
				race._id = returnCode;
				// follow the insert with an update of the new row
				return persist(dbUtil, race);
			}
			return false;
		} else {
			if (dbUtil.updateRace(race)) {
				marksChanged=false;
				return true;
			} else {
				return false;
			}
		}
	}

	public void setFinishTime(Date finish) {
		getFinishTime().setTime(finish);
	}
	
	/**
	 * Returns 0 for null, start and finish marks, and otherwise the new 1-based mark count. For
	 * example, with two marks present, a third mark takes its bearing from mark 2 and the call
	 * returns 3. The first ordinary mark gets no distance or bearing here; it keeps -1 until
	 * recalculateMarkDistances measures it from the start.
	 */
	public Integer addMark(AndroidMark mark) {
		if (mark != null) {
			if (mark.getType() == 'S') {
				setStartLine(mark);
				return 0;
			} else if (mark.getType() == 'F') {
				setFinishLine(mark);
				return 0;
			}
			Integer markCount = marks.size();
			if (markCount > 0) {
				mark.calculateDistaneAndBearingFromPoint(marks.get(markCount - 1).getWaypoint());
			}
			marks.add(mark);
			marksChanged = true;
			return marks.size();		
		}
		return 0;
	}

	/**
	 * Recalculates the distance and bearing of each mark from its predecessor and
	 * swaps the start and finish line ends if they are on the wrong sides.
	 */
	public void recalculateMarkDistances() {
		// The first mark is measured from getStartMidPoint, which may be a single line end. With
		// no start defined, its values go back to -1.
		for (int i = 0; i < marks.size(); i++) {
			AndroidMark m = marks.get(i);
			if (i == 0) {
				if (getStartMidPoint() != null) {
					m.calculateDistaneAndBearingFromPoint(getStartMidPoint().getWaypoint());			
				} else {
					m.resetDistanceAndBearing(); 
				}
			} else {
				m.calculateDistaneAndBearingFromPoint(marks.get(i - 1).getWaypoint());			
			}
		}
		
		// check for start lines..
		if (startLinePort != null && startLineStarboard != null && marks.size() > 0) {
			linecheck = LineCrossingWatcherImpl .create(startLinePort.getWaypoint().getLatitude(),
						startLinePort.getWaypoint().getLongitude(),
						startLineStarboard.getWaypoint().getLatitude(),
						startLineStarboard.getWaypoint().getLongitude()
						);
			if (!linecheck.hasPassedYet(marks.get(0).getWaypoint().getLatitude(), marks.get(0).getWaypoint().getLongitude())) {
				//swap the lines!
				AndroidMark oldPort = startLinePort;
				this.setStartLinePort(getStartLineStarboard());
				this.setStartLineStarboard(oldPort);
				marksChanged=true;
			}
			linecheck = null;
		}
		
		// This is the opposite of the start check: the finish ends are swapped when the last mark
		// has passed the line.
		if (finishLinePort != null && finishLineStarboard != null && marks.size() > 0) {
			linecheck = LineCrossingWatcherImpl .create(finishLinePort.getWaypoint().getLatitude(), 
					finishLinePort.getWaypoint().getLongitude(), 
					finishLineStarboard.getWaypoint().getLatitude(), 
					finishLineStarboard.getWaypoint().getLongitude()
					);
			if (linecheck.hasPassedYet(marks.get(marks.size() - 1).getWaypoint().getLatitude(), 
										marks.get(marks.size() - 1).getWaypoint().getLongitude())) {
							AndroidMark oldPort = finishLinePort;
							this.setFinishLinePort(getFinishLineStarboard());
							this.setFinishLineStarboard(oldPort);
							marksChanged=true;
			}
			linecheck = null;
		}
		

	}
	/**
	 * Takes a 0-based index. List.remove throws IndexOutOfBoundsException for an index outside the
	 * list.
	 */
	public AndroidMark removeMark(int markIndex){
		marksChanged = true;
		AndroidMark removed = marks.remove(markIndex);
		recalculateMarkDistances();
		return removed;
		
	}
	

	/**
	 * @param markNumber
	 * @param markDbId
	 */
	public void setMarkDbId(Integer markNumber, long markDbId) {
		// markNumber is 1-based, matching the count returned by addMark.
		marks.get(markNumber - 1).setId(markDbId);
	}

	
	/**
	 * If DistanceUtil rejects the midpoint with InvalidWaypointException, it is left null, and
	 * getStartMidPoint then falls back to one of the line ends.
	 */
	private void calculateStartLineMidPoint() {
		if (startLinePort != null && startLineStarboard != null) {
            try {
				startMidPoint = AndroidMark.create(0l, 
													DistanceUtil.midPoint(
															"Start Line", 
															startLinePort.getWaypoint().getLatitude(),
															startLinePort.getWaypoint().getLongitude(),
															startLineStarboard.getWaypoint().getLatitude(),
															startLineStarboard.getWaypoint().getLongitude()), "","");
			} catch (InvalidWaypointException e) {
				startMidPoint=null;
			}
		} else {
			startMidPoint = null;
        }
	}
	
	/**
	 * Only "pl" and "sl" rounding are accepted. A start mark with any other rounding is not
	 * stored.
	 */
	public void setStartLine(AndroidMark m) {
		if (m.getRounding().equals("pl")) {
			setStartLinePort(m);
		} else if (m.getRounding().equals("sl")) {
			setStartLineStarboard(m);
		}
	}
	
	/**
	 * Forces type 'S' and rounding "pl" so that a mark moved between ends carries the right tags.
	 * Passing null clears this end and the midpoint.
	 */
	public void setStartLinePort(AndroidMark m) {
		if (m != null) {
			m.setType('S');
			m.setRounding("pl");
		}
		startLinePort = m;
		calculateStartLineMidPoint();
		marksChanged = true;

	}
	
	public boolean isStartlineAline() {
		return getStartLinePort() != null && getStartLineStarboard() != null;
	}
	
	public void setStartLineStarboard(AndroidMark m) {
		if (m != null) {
			m.setType('S');
			m.setRounding("sl");
		}
		startLineStarboard = m;
		calculateStartLineMidPoint();
		marksChanged = true;

	}
	
	/**
	 * Falls back in this order: the midpoint, then the port end, then the starboard end.
	 */
	public AndroidMark getStartMidPoint() {
		if (startMidPoint != null) {
			return startMidPoint;
		} else if (startLinePort != null) {
			return startLinePort;
		} else if (startLineStarboard != null) {
			return startLineStarboard;
		}
		return null;
	}
	
	public void setFinishLine(AndroidMark m) {
		if (m.getRounding().equals("pl")) {
			setFinishLinePort(m);
		} else if (m.getRounding().equals("sl")) {
			setFinishLineStarboard(m);
		}
	}
	
    private void calculateFinishLineMidPoint() {
    	if ( getFinishLinePort() != null && getFinishLineStarboard() != null) {
            try {
				finishMidPoint = AndroidMark.create(0l, 
													DistanceUtil.midPoint(
															"Finish Line", 
															finishLinePort.getWaypoint().getLatitude(),
															finishLinePort.getWaypoint().getLongitude(),
															finishLineStarboard.getWaypoint().getLatitude(),
															finishLineStarboard.getWaypoint().getLongitude()), "","");
			} catch (InvalidWaypointException e) {
				finishMidPoint=null;
			}
		} else {
			finishMidPoint = null;
        }
	}
    
    public boolean isFinishlineAline() {
		return getFinishLinePort() != null && getFinishLineStarboard() != null;
	}
	

    public boolean isFinishlineApoint() {
		return getFinishLinePort() != null || getFinishLineStarboard() != null;
	}
    
	public void setFinishLinePort(AndroidMark m) {
		if (m != null) {
			m.setType('F');
			m.setRounding("pl");
		}
		finishLinePort = m;
		calculateFinishLineMidPoint();
		marksChanged = true;

	}
	
	public void setFinishLineStarboard(AndroidMark m) {
		if (m != null) {
			m.setType('F');
			m.setRounding("sl");
		}
		finishLineStarboard = m;
		calculateFinishLineMidPoint();
		marksChanged = true;

	}

	public AndroidMark getFinishMidPoint() {
		if (finishMidPoint != null) {
			return finishMidPoint;
		} else if (finishLinePort != null) {
			return finishLinePort;
		} else if (finishLineStarboard != null) {
			return finishLineStarboard;
		}
		return null;
	}

	
	public int getCurrentLeg() {
		return currentLeg;
	}

	public void setCurrentLeg(int currentLeg) {
		this.currentLeg = currentLeg;
	}

	public void setMarksUpdated() {
		marksChanged=true;
	}

	/**
	 * Mark legs give one waypoint. A full start or finish line gives three: the port end, the
	 * starboard end, then the midpoint. A single line end gives one. Returns null when there is no
	 * target for the leg.
	 */
	public Waypoint[] getCurrentLegWaypoint() {
		if (currentLeg > 0 && currentLeg <= marks.size()) {
			Waypoint [] wpts = { marks.get(currentLeg -1).getWaypoint() };
			return wpts;
		} else if (currentLeg == 0 && hasStartlineDefined()) {
			// we need to decide whether to use the line start or the midpoint 
			if (isStartlineAline()) {
				Waypoint [] wpts ={getStartLinePort().getWaypoint(), getStartLineStarboard().getWaypoint(), startMidPoint.getWaypoint() };
				return wpts;
						
			} else if (getStartLinePort() != null) {
				Waypoint [] wpts = { getStartLinePort().getWaypoint() };
				return wpts;
			} else if (getStartLineStarboard() != null) {
				Waypoint [] wpts ={ getStartLineStarboard().getWaypoint() };
				return wpts;
			}
		} else if (currentLeg > marks.size() && hasFinishlineDefined()) {
			// we need to decide whether to use the line start or the midpoint 
			if (isFinishlineAline()) {
				Waypoint [] wpts ={getFinishLinePort().getWaypoint(), getFinishLineStarboard().getWaypoint() , finishMidPoint.getWaypoint() };
				return wpts;
				
			} else if (getFinishLinePort() != null) {
				Waypoint [] wpts ={getFinishLinePort().getWaypoint() };
				return wpts;
			} else if (getFinishLineStarboard() != null) {
				Waypoint [] wpts ={getFinishLineStarboard().getWaypoint() };
				return wpts;
			}
		}
		return null;
	}
	/**
	 * Chooses the leg the same way as getCurrentLegWaypoint, but returns the midpoint mark when a
	 * full line is defined.
	 */
	public AndroidMark getCurrentLegMark() {
		if (currentLeg > 0 && currentLeg <= marks.size()) {
			return marks.get(currentLeg - 1);
		} else if (currentLeg == 0 && hasStartlineDefined()) {
			// we need to decide whether to use the line start or the midpoint 
			if (isStartlineAline()) {
				return startMidPoint;
			} else if (getStartLinePort() != null) {
				return getStartLinePort();
			} else if (getStartLineStarboard() != null) {
				return getStartLineStarboard();
			}
		} else if (currentLeg > marks.size() && hasFinishlineDefined()) {
			// we need to decide whether to use the line start or the midpoint 
			if (isFinishlineAline()) {
				return finishMidPoint;
				
			} else if (getFinishLinePort() != null) {
				return getFinishLinePort();
			} else if (getFinishLineStarboard() != null) {
				return getFinishLineStarboard();
			}
		}
		return null;
	}

	public boolean hasStartlineDefined() {
		return getStartLinePort() != null || getStartLineStarboard() != null;
	}
	public boolean hasFinishlineDefined() {
		return getFinishLinePort() != null || getFinishLineStarboard() != null;
	}

	/**
	 * With 3 marks, leg 4 or higher counts as the finish.
	 */
	public boolean currentLegIsFinishLeg() {
		return currentLeg > marks.size();
	}
	public boolean currentLegIsStartLeg() {
		return currentLeg == 0;
	}

	/**
	 * @return the raceHasStarted
	 */
	public boolean isRaceHasStarted() {
		return raceHasStarted;
	}

	/**
	 * @param raceHasStarted the raceHasStarted to set
	 */
	public void setRaceHasStarted(boolean raceHasStarted) {
		this.raceHasStarted = raceHasStarted;
	}

	/**
	 * @return the raceHasFinished
	 */
	public boolean isRaceHasFinished() {
		return raceHasFinished;
	}

	/**
	 * @param raceHasFinished the raceHasFinished to set
	 */
	public void setRaceHasFinished(boolean raceHasFinished) {
		this.raceHasFinished = raceHasFinished;
	}

	/**
	 * Both indexes are 0-based, and to applies after the removal. For example, [A,B,C] with from 0
	 * and to 2 gives [B,C,A].
	 */
	public void reorderMarkPosition(int from, int to) {
		AndroidMark m = marks.remove(from);
		marks.add(to, m);
		recalculateMarkDistances();
		marksChanged = true;
		
	}

	/**
	 * Clearing _id makes the next persist insert a new row. Marks and line ends are kept, and only
	 * their arrival times are cleared. The start time is rounded to the next hour as in create.
	 */
	public void makeRaceAsNew() {
		_id = null;
		finishTime = null;
		startTimeOffset = null;
		raceHasStarted = false;
		raceHasFinished = false;
		currentLeg=0;
		startTime = Calendar.getInstance();
	    startTime.add(Calendar.HOUR,1);
	    startTime.set(Calendar.MINUTE,0);
	    startTime.set(Calendar.SECOND,00);
		finishTime = Calendar.getInstance();
		for (AndroidMark m:marks) {
			m.setTimeArrived(null);
		}
	   
		
	}

	/**
	 * legNumber is a 0-based list index here, unlike setMarkDbId. Negative values are ignored.
	 */
	public void updateMarkRounding(int legNumber, String rounding) {
		if (legNumber >= 0) { 
			marks.get(legNumber).setRounding(rounding);
			marksChanged = true;
		}
		
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Collects one label for each role the waypoint plays, ordered 'S', then 1-based mark numbers,
	 * then 'F', and matched with Waypoint.equals. For example, a waypoint used as mark 2 and as
	 * the finish port gives "2" and then "F".
	 */
	public List<MapMark> getMatchingMarks(AndroidMark mark) {
		ArrayList<MapMark> mapmarks = new ArrayList<MapMark>();
		Waypoint w = mark.getWaypoint();
		if (getStartLinePort() != null && getStartLinePort().getWaypoint() != null && getStartLinePort().getWaypoint().equals(w)) {
			mapmarks.add(new MapMark(String.valueOf('S'), getStartLinePort().getRoundResId()));
		}
		if (getStartLineStarboard() != null && getStartLineStarboard().getWaypoint() != null && getStartLineStarboard().getWaypoint().equals(w)) {
			mapmarks.add(new MapMark(String.valueOf('S'), getStartLineStarboard().getRoundResId()));
		}
		for (int i=0; i< marks.size(); i++) {
			if (w.equals(marks.get(i).getWaypoint())) {
				mapmarks.add(new MapMark(String.valueOf(i + 1), marks.get(i).getRoundResId()));
			}
		}
		if (getFinishLinePort() != null && getFinishLinePort().getWaypoint() != null && getFinishLinePort().getWaypoint().equals(w)) {
			mapmarks.add(new MapMark(String.valueOf('F'), getFinishLinePort().getRoundResId()));
		}
		if (getFinishLineStarboard() != null && getFinishLineStarboard().getWaypoint() != null && getFinishLineStarboard().getWaypoint().equals(w)) {
			mapmarks.add(new MapMark(String.valueOf('F'), getFinishLineStarboard().getRoundResId()));
		}
		return mapmarks;
	}


	
}
