/*
 * Runs race mode: a draggable space with three screens (marks list, live info, map), a bottom
 * drawer of actions, and map overlays drawn from the current race's marks and start and finish
 * lines. onResume starts a background thread that asks the race manager for the displayed mark's
 * figures about every 1.1 s and posts them to the UI thread through mHandler, and onPause and
 * onDestroy stop it through runThread. The thread and the UI thread share markToDisplay and
 * raceDataForDisplay. Leg changes arrive through raceLegChanged, screen changes through afterSnap,
 * and BACK and MENU are filtered in dispatchKeyEvent by the long-press preference.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.zensaro.client.android.DragableMapSpace;
import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.FullRaceArrayAdaptor;
import com.zensaro.client.android.application.RaceChangeListener;
import com.zensaro.client.android.application.RaceLegChangeListener;
import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.exception.LocationUnavailableException;
import com.zensaro.client.android.map.MyItemizedOverlay;
import com.zensaro.client.android.map.TestOverlayItem;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.util.RemainingTimeUtil;
import com.zensaro.client.android.view.RaceViewPopupMenu;
import com.zensaro.client.android.viewcallback.StringBasedCallback;
import com.zensaro.client.android.viewlistener.SnapListener;
import com.zensaro.model.Waypoint;
import com.opengpx.lib.ResourceHelper;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class RaceViewActivity extends OpenStreetMapActivity implements View.OnClickListener, View.OnLongClickListener, RaceChangeListener, RaceLegChangeListener, SnapListener, ItemizedIconOverlay.OnItemGestureListener<OverlayItem> 
{

	/**
	 * Both flags are ORed together in checkKeepScreenOn and are added or cleared as a pair,
	 * following the screen-lock preference.
	 */
	private final static int FLAG_DISMISS_KEYGUARD = 0x00400000; // WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	private final static int FLAG_SHOW_WHEN_LOCKED = 0x00080000; // WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	
    private DragableMapSpace ds;
    private MyItemizedOverlay newItems;
    private static final String TAG = "RaceViewActivity";
    /**
     * The three screen indices must stay 0, 1 and 2, because left and right moves step by ±1 and
     * wrap at the ends: from INFO_SCREEN (1), left gives 0 and right gives 2, and right from
     * MAP_SCREEN (2) wraps to MARKS_SCREEN (0).
     */
    public static final int MARKS_SCREEN = 0;
    public static final int INFO_SCREEN = 1;
    public static final int MAP_SCREEN = 2;
    /**
     * Starts on the info screen, which matches the indicator that onCreate marks as selected;
     * afterSnap is the only place that changes it afterwards.
     */
    private int currentSpace = INFO_SCREEN;
    
    private ListView raceMarksListView;
    private ResourceHelper resourceHelper;
    /**
     * Tracks whether the GPS text button is shown; it starts false and toggleGpsInfo flips it.
     */
    private boolean isVisible = false;
    private TextView markAbearing;        
    private TextView markAdistance;
    private TextView markAdistanceUnit;
    private TextView mapMarkAbearing;        
    private TextView mapMarkAdistance;
    private TextView mapMarkAdistanceUnit;
    private FullRaceArrayAdaptor raceMarksAdaptor;
    
    private TextView markName;
    private TextView raceDrawerMarkname;
    private Button buttonToggleGps;
    private Button buttonHideGps;
    private ImageView leftleftScrollButton;
    private ImageView  leftScrollButton;
    private ImageView  rightrightScrollButton;
    private TextView infoCOG;
    private TextView   infoCOGunit;
    private TextView infoVMG;
    private TextView   infoVMGunit;
    private TextView   infoSOGunit;
    private TextView infoSOG;
    private TextView   infoTTM;
    private TextView   infoBTM;
    private TextView   infoBTMunit;
    private TextView   infoDTM;
    private TextView   infoDTMunit;
    /**
     * Read once in onCreate from the preference "long_press_in_race_mode", defaulting to true, so
     * a later change to the preference applies only when the activity is created again.
     */
    private boolean  isLongPress;
    private Button raceDrawerMarkButton;
    /**
     * Holds the repeat count of the last MENU key-down, so the key-up branch in dispatchKeyEvent
     * can tell a short press (0) from a hold.
     */
    private int menuDownCount  = 0;
    
    final Handler     mHandler   = new Handler();
    /**
     * The leg whose figures are shown: 0 shows the start text, a value above the mark-list size
     * shows the finish text, and any other value shows the mark name. Both the poll thread and
     * raceLegChanged write it.
     */
    private int                  markToDisplay    = 0;
    /**
     * Marked volatile because the UI thread writes it in onResume, onPause and onDestroy while the
     * poll thread reads it.
     */
    private volatile boolean  runThread = true;
    // The one polling thread that may run; one left over from an earlier resume stops.
    private volatile Thread pollThread;
    
    /**
     * Indexed by the RaceManager *_KEY constants. The poll thread replaces the whole array on each
     * pass and updateResultsInUi reads it on the UI thread.
     */
    private String[]            raceDataForDisplay;

    private SlidingDrawer slidingDrawer;
    private Button stopRacingButton;
    private Button toggleGpsInfoButton;
    private Button gotoLocationButton;
    private Button previousScreenButton;
    private Button currentMarkButton;
    private Button nextScreenButton;
    private Button selectAnotherRaceButton;
    private Button editRaceButton;
    private Button m9;
    private boolean isLocked;
    /**
     * The select-race and edit-race activities are both started with this code, so
     * onActivityResult rebuilds the list and map after either one.
     */
    static final int SELECT_RACE_RETURN_CODE = 1000;
    /**
     * Skips the refresh while the drag space is being touched so a drag isn't disturbed; the next
     * poll posts again about 1.1 s later.
     */
    final Runnable    mUpdateResults = new Runnable() {
        public void run() {
            if(!ds.isInTouchState()) {
                updateResultsInUi();
            }               
        }
    };
    
	/**
	 * Called by RaceViewPopupMenu with the chosen direction and moves one screen with wrap-around;
	 * for example, left from MARKS_SCREEN goes to MAP_SCREEN. The uuid argument is not used here.
	 */
	StringBasedCallback callback = new StringBasedCallback() { 
		
		public void callback(String uuid,int viewId) {
			
			switch(viewId) {
				case R.id.left:
					if(currentSpace==MARKS_SCREEN) {
						ds.snapToScreen(MAP_SCREEN);
					}
					else {
						ds.snapToScreen(currentSpace-1);
					}
				break;
				case R.id.right:
					if(currentSpace==MAP_SCREEN) {
						ds.snapToScreen(MARKS_SCREEN);
					}
					else {
						ds.snapToScreen(currentSpace+1);
					}
				break;
			}
		}
	}; 
	 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.race_view);
        
        ds = (DragableMapSpace) findViewById(R.id.space);
     // get reference to the marks ListView
        raceMarksListView = (ListView) findViewById(R.id.listview_new_course_waypoints);
                
        // The adapter starts with the current race's marks. The start line, finish line and
        // current leg are then passed in, so the list can mark them.
        raceMarksAdaptor = new FullRaceArrayAdaptor(
        		this,
        		R.layout.race_view_mark_list_item,
        		app.getRaceManager().getCurrentRace().getMarkList(),null
        		);
        
        raceMarksAdaptor.setStartLine(app.getRaceManager().getStartLineAsList());
        raceMarksAdaptor.setFinishLine(app.getRaceManager().getFinishLineAsList());
        raceMarksAdaptor.setCurrentLeg(app.getRaceManager().getCurrentRace().getCurrentLeg());
        raceMarksListView.setAdapter(raceMarksAdaptor);
        
        // Gives the drag space the list, as it gets the map below.
        ds.setListRef(raceMarksListView);
        
        buttonToggleGps = (Button) findViewById(R.id.gpsStatusIcon);
        buttonHideGps = (Button) findViewById(R.id.gpsStatusText); 
         
        isLongPress = app.getRacePreferences().getPreferences().getBoolean("long_press_in_race_mode", true);
        
        buttonToggleGps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleGpsInfo();
				
			} 
		});
        
        buttonHideGps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleGpsInfo();
			} 
		});
      
        leftleftScrollButton = (ImageView)findViewById(R.id.buttonLeftLeftScroll);
        leftScrollButton = (ImageView) findViewById(R.id.buttonLeftScroll);
        rightrightScrollButton = (ImageView) findViewById(R.id.buttonRightRightScroll);
        
        // Marks the middle indicator as selected to match currentSpace starting at INFO_SCREEN.
        leftScrollButton.setImageResource(R.drawable.icon_screen_indicator_selected);
        
        // A tap on a screen indicator opens the left/right popup, which moves through callback.
        View.OnClickListener showPopup = new View.OnClickListener() {
			public void onClick(View v) {
				new RaceViewPopupMenu(v, app.getRaceManager().getCurrentRace().getUuid(), callback).showPopupMenuAction();
			}
		};
        // All three indicators share one listener, so tapping any of them opens the same
        // left/right popup.
        leftleftScrollButton.setOnClickListener(showPopup);
        leftScrollButton.setOnClickListener(showPopup);
        rightrightScrollButton.setOnClickListener(showPopup);
        
        slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer1);		
        
        mOsmv =  (MapView)findViewById(R.id.mapview);
        
        ds.setMapRef(mOsmv);
        
        mOsmv.setMultiTouchControls(true);
   
        app = (RaceManagerApplication) getApplication();
        mOsmv.setId(R.id.mapview);
        
        // Racing is started before addAllOverlays reads the current race's marks and lines.
        app.startRacing();
        resourceHelper = new ResourceHelper(this);
        addAllOverlays();
        
        mc = new MapController(mOsmv);
        mc = mOsmv.getController();
        
        // Restores the saved zoom level, or 14 when none is stored.
        mc.setZoom(mPrefs.getInt(getString(R.string.prefs_zoomlevel),
                14));
        
        // Moves the map to the first waypoint of the next mark. A NullPointerException anywhere in
        // that chain, such as no next mark, is ignored and the map keeps its default position.
        try {
        	Waypoint w = app.getRaceManager().getNextMark().getWayPoints().get(0);
            mc.animateTo(new GeoPoint(w.getLatitude(),w.getLongitude()));
        } catch(NullPointerException e) {
        	
        }
        
        // Uses the full display height as the map area; onConfigurationChanged repeats this after
        // a rotation.
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        ds.setMapArea(0,height);
        
        raceDrawerMarkButton = (Button)findViewById(R.id.race_info_drawer_button);
        
        // Shows the current leg's symbol on the drawer handle; raceLegChanged refreshes it.
        raceDrawerMarkButton.setText(app.getRaceManager().getCurrentLegNumberSymbol());
        raceDrawerMarkButton.setOnClickListener(this);
        raceDrawerMarkButton.setOnLongClickListener(this);
        
        // The text views must be bound here, before onResume starts the poll thread whose first
        // update writes to them.
        initialiseFields();
	    
	    // Registering makes afterSnap run after each snap, which keeps currentSpace and the
	    // indicators in step.
	    ds.addSnapListener(this);

	    // Centers on the next mark again and turns off follow-location, so the map stays on the
	    // mark instead of jumping to the boat. When the next mark is unavailable, a short toast
	    // says so.
	    try {
            Waypoint w = app.getRaceManager().getNextMark().getWayPoints().get(0);
        	mc.setCenter(new GeoPoint(w.getLatitude(),w.getLongitude()));
            mLocationOverlay.disableFollowLocation();
        } catch(NullPointerException e) {
        	Toast.makeText(this, R.string.text__location_is_currently_unavailable, Toast.LENGTH_SHORT).show();
        }
	    
	    // Both race-manager registrations are undone in onDestroy, so the manager drops its
	    // reference to this activity.
	    app.getRaceManager().registerAsLegListener(this);
	    
	    app.getRaceManager().registerAsRaceChangeListener(this);
        
    } 

	/**
	 * Binds every text view that updateResultsInUi writes. Bearing and distance appear on three
	 * screens, so each has its own set of views.
	 */
	private void initialiseFields() {
		markAbearing = (TextView)findViewById(R.id.markAbearing);
		markAdistance = (TextView)findViewById(R.id.markAdistance);             
		markAdistanceUnit = (TextView)findViewById(R.id.markAdistanceUnit);

    mapMarkAbearing= (TextView)findViewById(R.id.mapMarkAbearing);
    mapMarkAdistance = (TextView)findViewById(R.id.mapMarkAdistance);           
    mapMarkAdistanceUnit = (TextView)findViewById(R.id.mapMarkAdistanceUnit);

		raceDrawerMarkname = (TextView) findViewById(R.id.race_drawer_markName);
		markName = (TextView)findViewById(R.id.markName);
    
    infoSOG = (TextView)findViewById(R.id.infoSOG);
    infoSOGunit = (TextView)findViewById(R.id.infoSOGunit);
    infoCOG = (TextView)findViewById(R.id.infoCOG); 
    infoCOGunit = (TextView)findViewById(R.id.infoCOGunit);
    infoVMG = (TextView)findViewById(R.id.infoVMG); 
    infoVMGunit = (TextView)findViewById(R.id.infoVMGunit);
    infoTTM = (TextView)findViewById(R.id.infoTTM);
    infoBTM = (TextView)findViewById(R.id.infoBTM);
    infoBTMunit = (TextView)findViewById(R.id.infoBTMunit);
    infoDTM = (TextView)findViewById(R.id.infoDTM);
    infoDTMunit = (TextView)findViewById(R.id.infoDTMunit);
	}

	/**
	 * Builds one black course path: it starts at the start line, passes through each mark in list
	 * order and ends at the finish line. Red paths join the start-line ends and the finish-line
	 * ends, and every end and mark also gets a tappable icon. It also binds the drawer buttons to
	 * onClick. It runs in onCreate and again in onActivityResult after the map's overlays are
	 * cleared.
	 */
	private void addAllOverlays() {	 
		 mLocationOverlay = new MyLocationOverlay(this, mOsmv);

		 raceOverlay = new PathOverlay(Color.BLACK, this);
		 startLineOverlay = new PathOverlay(Color.RED, this);
		 finishLineOverlay = new PathOverlay(Color.RED, this);
		 
		 int count = 0;
		 
		 ArrayList<TestOverlayItem> overlays = new ArrayList<TestOverlayItem>();
		 AndroidMark portStart = app.getRaceManager().getCurrentRace().getStartLinePort();
		 AndroidMark starboardStart = app.getRaceManager().getCurrentRace().getStartLineStarboard();
		 AndroidMark portFinish = app.getRaceManager().getCurrentRace().getFinishLinePort();
		 AndroidMark starboardFinish = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
		 
		 // Chooses where the course path begins: the midpoint when both start ends exist,
		 // otherwise whichever end exists. With no start line at all, the path begins at the first
		 // mark.
		 if(portStart != null && starboardStart != null) {
			 Waypoint startMidPoint = app.getRaceManager().getCurrentRace().getStartMidPoint().getWaypoint();
			 if(startMidPoint != null) {
				 raceOverlay.addPoint(new GeoPoint(startMidPoint.getLatitude(),startMidPoint.getLongitude()));
					
			 }
		 } else if(portStart != null) {
			 raceOverlay.addPoint(new GeoPoint(portStart.getWaypoint().getLatitude(),portStart.getWaypoint().getLongitude()));
		 } else if(starboardStart != null) {
			 raceOverlay.addPoint(new GeoPoint(starboardStart.getWaypoint().getLatitude(),starboardStart.getWaypoint().getLongitude()));
		 }
		 
		 // count makes icon names 1-based, so the first mark uses "icon_map_mark_1", the second
		 // "icon_map_mark_2", and so on.
		 for(AndroidMark m:app.getRaceManager().getCurrentRace().getMarkList()) {
			 count =count+1;
             
			 String iconName = "icon_map_mark_"+count;
        	 
			 addOverlayItem(overlays, m,raceOverlay, getString(m.getRoundResId()),iconName);
			} 
         
         // Same choice as for the start line: the midpoint of a two-ended finish line, otherwise
         // the one end present.
         if(portFinish != null && starboardFinish != null) {
        	 
        	Waypoint finishMidPoint = app.getRaceManager().getCurrentRace().getFinishMidPoint().getWaypoint();
			 if(finishMidPoint != null) {
				 raceOverlay.addPoint(new GeoPoint(finishMidPoint.getLatitude(),finishMidPoint.getLongitude()));
			 }
			 
         } else if(portFinish != null) {
        	 raceOverlay.addPoint(new GeoPoint(portFinish.getWaypoint().getLatitude(),portFinish.getWaypoint().getLongitude()));
         } else if(starboardFinish != null) {
        	 raceOverlay.addPoint(new GeoPoint(starboardFinish.getWaypoint().getLatitude(),starboardFinish.getWaypoint().getLongitude()));
         }
         
         // Each start or finish end goes on its own line overlay. With both ends present the red
         // path joins them, and with one end present the line overlay has a single point.
         if(portStart != null) {
        	 addOverlayItem(overlays, portStart,startLineOverlay, getString(R.string.start_port),"icon_map_mark_s");
         }
         
         if(starboardStart != null) {
        	 addOverlayItem(overlays, starboardStart,startLineOverlay, getString(R.string.start_starboard),"icon_map_mark_s");
         }
         
         if(portFinish != null) {
        	 addOverlayItem(overlays, portFinish,finishLineOverlay, getString(R.string.finish_port),"icon_map_mark_f");
         }
         
         if(starboardFinish != null) {
        	 addOverlayItem(overlays, starboardFinish,finishLineOverlay, getString(R.string.finish_starboard),"icon_map_mark_f");
         }
         
       
       mLocationOverlay = new MyLocationOverlay(this, mOsmv);
       
       // Passes this activity as the gesture listener, so taps and long presses on icons reach
       // onItemSingleTapUp and onItemLongPress.
       newItems = new MyItemizedOverlay(mOsmv, overlays, this, mResourceProxy);

       // Overlays are drawn in list order, so the paths go down first, then the location marker,
       // and the mark icons are drawn on top.
       mOsmv.getOverlays().add(raceOverlay);
       mOsmv.getOverlays().add(startLineOverlay);
       mOsmv.getOverlays().add(finishLineOverlay);
       mOsmv.getOverlays().add(mLocationOverlay);
       mOsmv.getOverlays().add(newItems);       
       
       // Every drawer action button is routed to onClick, which switches on the view id.
       stopRacingButton = (Button)findViewById(R.id.menu_item_stop_racing);
       toggleGpsInfoButton = (Button)findViewById(R.id.menu_item_toggle_gps_info);
       gotoLocationButton = (Button)findViewById(R.id.menu_item_goto_location);
       previousScreenButton = (Button)findViewById(R.id.button_menu_item4);
       currentMarkButton = (Button)findViewById(R.id.menu_item_current_mark);
       nextScreenButton = (Button)findViewById(R.id.button_menu_item6);
       selectAnotherRaceButton = (Button)findViewById(R.id.menu_item_select_another_race);
       editRaceButton = (Button)findViewById(R.id.menu_item_edit_race);
       
       stopRacingButton.setOnClickListener(this); 
       toggleGpsInfoButton.setOnClickListener(this); 
       gotoLocationButton.setOnClickListener(this); 
       previousScreenButton.setOnClickListener(this); 
       currentMarkButton.setOnClickListener(this); 
       nextScreenButton.setOnClickListener(this); 
       selectAnotherRaceButton.setOnClickListener(this); 
       editRaceButton.setOnClickListener(this); 

	} 

	/**
	 * Adds one icon item and one point on the given path for a mark. The item's position uses
	 * integer microdegrees truncated toward zero, so a latitude of 50.1234567 becomes 50123456,
	 * while the path point uses the double coordinates. The icon is loaded by name at 35×35 and
	 * carries the race's matching marks for the mark.
	 */
	private void addOverlayItem(ArrayList<TestOverlayItem> overlays, AndroidMark mark, PathOverlay pathOverlay, String description, String iconName) {  
		overlays.add(new TestOverlayItem(mark.getWaypoint().getName(), description, new GeoPoint(Double.valueOf(mark.getWaypoint().getLatitude()*1000000).intValue(),Double.valueOf(mark.getWaypoint().getLongitude()*1000000).intValue()), resourceHelper.getDrawable(iconName, 35, 35), app.getRaceManager().getCurrentRace().getMatchingMarks(mark)));
	    pathOverlay.addPoint(new GeoPoint(mark.getWaypoint().getLatitude(),mark.getWaypoint().getLongitude()));
	}    
	
	    @Override
	    public void onDestroy() {
	    	// Clearing runThread ends the poll thread's loop. The listeners are removed before
	    	// super.onDestroy so no leg or snap callback reaches a destroyed activity.
	    	runThread = false;
	    	app.getRaceManager().unRegisterAsLegListener(this);
	    	app.getRaceManager().unRegisterAsRaceChangeListener(this);
	    	ds.removeSnapListener(this);
	        super.onDestroy();
		}
	    

	    @Override
	    public void onResume() { 
	      super.onResume();
	      // Resets the displayed mark to the current leg and scrolls the list to the row before
	      // it; for example, leg 3 selects row 2.
	      markToDisplay = app.getRaceManager().getCurrentLeg();
	      raceMarksListView.setSelection(app.getRaceManager().getCurrentLeg()-1);
	      // Must be set before startLongRunningOperation, because the new thread checks it before
	      // its first pass.
	      runThread = true;

	      checkKeepScreenOn();
	       
	      startLongRunningOperation(); 
	      
	      // Sets the list's long-press handler each time the activity resumes, passing it the
	      // application.
	      raceMarksListView.setOnItemLongClickListener(new RaceViewRaceMarkListLongPressListener(app));
	    }
	    
	    public boolean isLocked() {
	    	return isLocked;
	    }
	    
        @Override
        public void onPause() {
                // Once this is cleared, the poll thread's sleep loop stops sleeping and runs out
                // its count, and the outer loop exits. The thread therefore ends shortly after any
                // fetch already under way.
                runThread = false;
                super.onPause();
        }
        
        @Override 
    	public void onConfigurationChanged(Configuration newConfig) { 
	    	super.onConfigurationChanged(newConfig);
	    	// Recomputes the map area for the new screen height after a rotation or other
	    	// configuration change.
	    	Display display = getWindowManager().getDefaultDisplay();
	        int h = display.getHeight();
	        ds.setMapArea(0,h);
	    	
	    }
        
        /**
         * Shows or hides the GPS text button; the status icon, the menu item and the drawer button
         * all call this.
         */
        protected void toggleGpsInfo() {
    		if(isVisible) {
    			buttonHideGps.setVisibility(View.INVISIBLE);
    			isVisible = false;
    		} else {
    			buttonHideGps.setVisibility(View.VISIBLE);
    			isVisible = true;
    		}
    	}  
        
        protected void startLongRunningOperation() {

    	        // Polls the race manager on a background thread until runThread is cleared or a
    	        // later resume starts the next thread, and hands each result to the UI thread
    	        // through mHandler. Each onResume starts a new thread and onPause stops it, so
    	        // runThread must be true before this is called or the loop exits at once.
    	        Thread t = new Thread() {
    	            public void run() {
    	                   // The identity check also stops an older thread after a quick pause and
    	                   // resume. In that case runThread goes false and then true again inside
    	                   // one sleep, so the flag alone would let two threads poll.
    	                   while (runThread && pollThread == this) {
    	                        	try { 
    	                        		// If the location is unavailable, empty figures are shown
    	                        		// with the current leg mark's name, so the mark is still
    	                        		// named.
    	                        		raceDataForDisplay = app.getRaceManager().getMarkInformation(markToDisplay);
    	                        		
    	                        	} catch (LocationUnavailableException e) { 
    	                        		raceDataForDisplay = app.getRaceManager().getEmptyMarkInformation();	
    	                        		AndroidMark m = app.getRaceManager().getCurrentRace().getCurrentLegMark();
    	                        		raceDataForDisplay[RaceManager.MARK_NAME_KEY] = m.getWaypoint().getName();
    	                        	}
    	                            
    	                        	// After each fetch the displayed mark returns to the current
    	                        	// leg, so a mark set elsewhere is shown for one poll cycle at
    	                        	// most.
    	                        	markToDisplay = app.getRaceManager().getCurrentLeg();
    	                        	
    	                        	
    	                        	// Views may only be changed on the UI thread, so the result is
    	                        	// posted rather than applied here.
    	                        	mHandler.post( mUpdateResults);
    	                            // count runs from 0 to 10, which makes 11 sleeps of 100 ms,
    	                            // about 1.1 s between polls. An interrupt ends only this wait,
    	                            // and the outer loop goes on while the thread is still
    	                            // current.
    	                            int count = 0;						
    	                            while (count <= 10) {
    	                                try {
    	                                    if (runThread) {
    	                                        Thread.sleep(100);
    	                                    }
    	                                    count++;
    	                                } catch (InterruptedException e) {
    	                                    break;
    	                                }
    	                            }
    	                    }
    	                }
    	            };         
    	        pollThread = t;
    	        t.start();
    	}
        
        /**
         * Builds the multi-line GPS status from the race location manager. Latitude, longitude,
         * accuracy, speed and bearing show "unknown" when there is no last location; the fix age
         * is always added, in seconds.
         */
        private void updateGpsInfo() {
        	final StringBuilder sb = new StringBuilder();
    		sb.append("GPS: ") 
					.append(String.valueOf(app.getRaceLocationManager().isGPSFix()));
			if (app.getRaceLocationManager().getLastLocation() != null) {
				sb.append("\nLat: ")
						.append(String.valueOf(app.getRaceLocationManager().getLastLocation().getLatitude()))
						.append("\nLon: ")
						.append(String.valueOf(app.getRaceLocationManager().getLastLocation().getLongitude()));
			} else {
				sb.append("\nLat: unknown").append("\nLon: unknown");
			}
			sb.append("\nFix: ").append(app.getRaceLocationManager().getElapsedSinceLocation())
					.append(" seconds ago");
			if (app.getRaceLocationManager().getLastLocation() != null) {
				sb.append("\nAccuracy: ").append(String.valueOf(app.getRaceLocationManager().getLastLocation().getAccuracy()));
			} else {
				sb.append("\nAccuracy: unknown");
			}
			
			if (app.getRaceLocationManager().getLastLocation() != null) {
				sb.append("\nSpeed: ").append(String.valueOf(app.getRaceLocationManager().getLastLocation().getSpeed()));
				sb.append("\nBearing: ").append(String.valueOf(app.getRaceLocationManager().getLastLocation().getBearing()));
			} else {
				sb.append("\nSpeed: unknown");
				sb.append("\nBearing: unknown");
			}
	          
	            buttonHideGps.setText(sb.toString());
        }
 
        
        /**
         * Copies the latest fetched figures into every screen. The marks and map screens use the
         * short distance symbol and the info screen the long one.
         */
        private void updateResultsInUi() {
    			markAbearing.setText(raceDataForDisplay[RaceManager.MARK_BEARING_KEY]);
    			markAdistance.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_KEY]);
    			markAdistanceUnit.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_SYMBOL_SHORT_KEY]);
    			infoBTM.setText(raceDataForDisplay[RaceManager.MARK_BEARING_KEY]);
    			infoBTMunit.setText(raceDataForDisplay[RaceManager.MARK_BEARING_SYMBOL_KEY]);
    			infoDTM.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_KEY]);
    			infoDTMunit.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_SYMBOL_KEY]);

          mapMarkAbearing.setText(raceDataForDisplay[RaceManager.MARK_BEARING_KEY]);
          mapMarkAdistance.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_KEY]);
          mapMarkAdistanceUnit.setText(raceDataForDisplay[RaceManager.MARK_DISTANCE_SYMBOL_SHORT_KEY]);    			
    				 
          infoSOG.setText(raceDataForDisplay[RaceManager.SOG_KEY]);
          
          infoCOG.setText(raceDataForDisplay[RaceManager.COG_KEY]);
          infoCOGunit.setText(raceDataForDisplay[RaceManager.MARK_COG_SYMBOL_KEY]);
          infoVMG.setText(raceDataForDisplay[RaceManager.MARK_VMG_KEY]);
          infoVMGunit.setText(raceDataForDisplay[RaceManager.MARK_VMG_SYMBOL_KEY]);
          infoSOGunit.setText(raceDataForDisplay[RaceManager.MARK_SOG_SYMBOL_KEY]);
    				 
        // A numeric time-to-mark is formatted by RemainingTimeUtil; any text that does not parse
        // as an integer is shown as it is.
        try {
          int totalTimeRemaining  = Integer.valueOf(raceDataForDisplay[RaceManager.MARK_TTL_KEY]) ;
          infoTTM.setText(RemainingTimeUtil.getFormatttedRemaingTime(totalTimeRemaining));
        } catch(NumberFormatException e) {
          infoTTM.setText(raceDataForDisplay[RaceManager.MARK_TTL_KEY]);
        }
        
        // Picks the heading: leg 0 shows the start text, and a leg past the last mark shows the
        // finish text; for example, with 4 marks, markToDisplay 5 gives the finish text. Any other
        // leg shows the fetched mark name.
        if(markToDisplay == 0) {
					if(markName.getText() != getText(R.string.mark_view_start_text)) {
						markName.setText(R.string.mark_view_start_text);
					}
    			} else if (markToDisplay > app.getRaceManager().getCurrentRace().getMarkList().size()) {
    				if(markName.getText() != getText(R.string.mark_view_finish_text)) {
						markName.setText(R.string.mark_view_finish_text);
					}
    			} else {
    				if(markName.getText() != raceDataForDisplay[RaceManager.MARK_NAME_KEY]) {
						markName.setText(raceDataForDisplay[RaceManager.MARK_NAME_KEY]); 
					}
    			}
    			 
          // The drawer's mark name always copies whatever markName now shows.
          raceDrawerMarkname.setText(markName.getText());
    			updateGpsInfo();
        }
	            
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			// The options menu is inflated from the same bottom-menu resource whose ids the drawer
			// buttons use.
			menuInflater.inflate(R.layout.mark_view_bottom_menu, menu);
			return true;
		}
		
		/**
		 * Handles the same actions as onClick, but without closing the drawer; unknown ids go to
		 * the superclass.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean retVal = true;
			switch (item.getItemId()) {
			case R.id.menu_item_select_another_race: 
				Intent i = new Intent(this, SelectRaceActivity.class);
				startActivityForResult(i, SELECT_RACE_RETURN_CODE);				
				break;
			case R.id.menu_item_edit_race: 
				Intent i2 = new Intent(this, EditRaceTabbedActivity.class);
				startActivityForResult(i2, SELECT_RACE_RETURN_CODE);				
				break; 
			case R.id.menu_item_toggle_gps_info:
				toggleGpsInfo();
				break;	
			case R.id.menu_item_goto_location:
				try { 					
					ds.snapToScreen(MAP_SCREEN);
					mc.animateTo(new GeoPoint(app.getRaceLocationManager().getLastLocation()));
	                mLocationOverlay.enableFollowLocation();
				} catch(NullPointerException e) {
					Toast.makeText(this, R.string.text__location_is_currently_unavailable, Toast.LENGTH_SHORT).show();
					
				}
				break;
			case R.id.menu_item_current_mark:
				try {
					ds.snapToScreen(MAP_SCREEN);
					
					Waypoint w = app.getRaceManager().getNextMark().getWayPoints().get(0);
	                   mc.animateTo(new GeoPoint(w.getLatitude(),w.getLongitude()));
	                   mLocationOverlay.disableFollowLocation();
	                   
	              } catch(NullPointerException e) {
	              	Toast.makeText(this, R.string.text__location_is_currently_unavailable, Toast.LENGTH_SHORT).show(); 
	              } 
              	break;
			case R.id.menu_item_stop_racing:
				// Finishes the activity and then stops racing in the application.
				finish();
				app.stopRacing();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
			}
			return retVal;
		}

		/**
		 * Keeps the screen on according to the preference. When the screen-lock preference is on,
		 * the window shows over the keyguard and dismisses it; otherwise both flags are cleared.
		 */
		private void checkKeepScreenOn() {
			 ds.setKeepScreenOn(app.getRacePreferences().isKeepScreenOn());
			if(app.getRacePreferences().isScreenLockOn()) {
				getWindow().addFlags(FLAG_DISMISS_KEYGUARD|FLAG_SHOW_WHEN_LOCKED);
			} else {
				getWindow().clearFlags(FLAG_DISMISS_KEYGUARD|FLAG_SHOW_WHEN_LOCKED);
			}
		}
		 

		/**
		 * Updates the screens at once instead of waiting for the next poll, then scrolls the list
		 * so the new leg's row sits 150 px from the top and marks it in the adapter.
		 */
		public void raceLegChanged(int markNumber) {
			markToDisplay = markNumber;
			raceDrawerMarkButton.setText(app.getRaceManager().getCurrentLegNumberSymbol());
			updateResultsInUi();

			raceMarksListView.setSelectionFromTop(markToDisplay, 150);

			raceMarksAdaptor.setCurrentLeg(markNumber);
			raceMarksAdaptor.notifyDataSetChanged();
		}
		
	
		/**
		 * After either the select-race or the edit-race activity returns, whatever its result
		 * code, the list is reloaded from the current race. The map's overlays are cleared before
		 * addAllOverlays runs again, so no stale path or icon is left drawn twice.
		 */
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode) {
				case SELECT_RACE_RETURN_CODE:
					raceMarksAdaptor.resetMarks(app.getRaceManager().getCurrentRace().getMarkList(),
							app.getRaceManager().getStartLineAsList(),
							app.getRaceManager().getFinishLineAsList(),
							app.getRaceManager().getCurrentLeg());
					
					raceMarksAdaptor.notifyDataSetChanged();
					mOsmv.getOverlays().clear();
					addAllOverlays();
					break;
			}
		}

	

		/**
		 * The race-change callbacks are registered in onCreate, but their bodies do nothing here.
		 */
		public void onRaceChanged() {
		}
		public void raceHasStarted() {
		}
		public void raceHasFinished() {
		}

		/**
		 * Records the new screen and highlights its indicator: leftleft for MARKS_SCREEN, left for
		 * INFO_SCREEN, rightright for MAP_SCREEN. Any other value changes only currentSpace.
		 */
		public void afterSnap(int screen) {
			currentSpace = screen; 
			switch (currentSpace) {
				case MARKS_SCREEN:
					leftScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					leftleftScrollButton.setImageResource(R.drawable.icon_screen_indicator_selected);
					rightrightScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					break;
				case INFO_SCREEN:
					leftScrollButton.setImageResource(R.drawable.icon_screen_indicator_selected);
					leftleftScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					rightrightScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					break;
				case MAP_SCREEN:
					leftScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					leftleftScrollButton.setImageResource(R.drawable.icon_screen_indicator_unselected);
					rightrightScrollButton.setImageResource(R.drawable.icon_screen_indicator_selected);
					break;
			}
			
		}
		
		/**
		 * Both icon gestures go to newItems.onTap, with 1 for a long press and 0 for a single tap.
		 * Returning true marks the gesture as handled.
		 */
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			newItems.onTap(index, item, 1);
			return true;
		}

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			newItems.onTap(index, item, 0);
			return true;
		}

		/**
		 * Only the drawer handle reacts to a long press, by toggling the drawer; for any other
		 * view false is returned so normal handling goes on.
		 */
		@Override
		public boolean onLongClick(View view) {
			boolean retVal = true;
			switch(view.getId()) {
				case R.id.race_info_drawer_button:
					slidingDrawer.animateToggle();
				break;
				default:
					retVal =false;				
				break;
			}
			return retVal;
		}

		@Override
		public void onClick(View view) {
		
			// An open drawer is closed by a tap on its handle in either long-press mode; only a
			// closed drawer reaches the switch below.
			if(view.getId() == R.id.race_info_drawer_button && slidingDrawer.isOpened()) {
				slidingDrawer.animateClose();
			} else {
			
			switch (view.getId()) {
				case R.id.menu_item_stop_racing:
					finish();
					app.stopRacing();
				break;
				case R.id.menu_item_select_another_race: 
					slidingDrawer.close();
					Intent i = new Intent(this, SelectRaceActivity.class);
					startActivityForResult(i, SELECT_RACE_RETURN_CODE);				
				break;
				case R.id.menu_item_edit_race: 
					slidingDrawer.close();
					Intent i2 = new Intent(this, EditRaceTabbedActivity.class);
					startActivityForResult(i2, SELECT_RACE_RETURN_CODE);
				break;

				case R.id.menu_item_toggle_gps_info:
					toggleGpsInfo();
					slidingDrawer.animateClose();
				break;	
				// With long-press mode on, a tap on the closed drawer's handle shows a hint
				// instead, and onLongClick opens the drawer.
				case R.id.race_info_drawer_button:
					if(!isLongPress){
						slidingDrawer.animateToggle();
					} else {
						Toast.makeText(this, R.string.text__long_press_buttons_in_race_mode, Toast.LENGTH_SHORT).show();
					}
				break;
				case R.id.menu_item_goto_location:
					try { 			
						slidingDrawer.close();		
						ds.snapToScreen(MAP_SCREEN);
						mc.animateTo(new GeoPoint(app.getRaceLocationManager().getLastLocation()));
		                mLocationOverlay.enableFollowLocation();
					} catch(NullPointerException e) {
						Toast.makeText(this, R.string.text__location_is_currently_unavailable, Toast.LENGTH_SHORT).show();
						
					}
				break;
				case R.id.menu_item_current_mark:
					try {
						slidingDrawer.close();
						ds.snapToScreen(MAP_SCREEN);
						
						Waypoint w = app.getRaceManager().getNextMark().getWayPoints().get(0);
		                   mc.animateTo(new GeoPoint(w.getLatitude(),w.getLongitude()));
		                   mLocationOverlay.disableFollowLocation();
		                   
		              } catch(NullPointerException e) {
		              	Toast.makeText(this, R.string.text__location_is_currently_unavailable, Toast.LENGTH_SHORT).show(); 
		              } 
					break;
				// Steps one screen left or right with the same wrap rule as the popup callback,
				// then closes the drawer.
				case R.id.button_menu_item4:
					if(currentSpace==MARKS_SCREEN) {
						ds.snapToScreen(MAP_SCREEN);
					}
					else {
						ds.snapToScreen(currentSpace-1);
					}
					slidingDrawer.animateClose();
				break;
				case R.id.button_menu_item6:
					if(currentSpace==MAP_SCREEN) {
						ds.snapToScreen(MARKS_SCREEN);
					}
					else {
						ds.snapToScreen(currentSpace+1);
					}
					slidingDrawer.animateClose();
				break;
				// Any other registered view shows the long-press hint.
				default:	
					 Toast.makeText(this, R.string.text__long_press_buttons_in_race_mode, Toast.LENGTH_SHORT).show();
				break;
				
			}
			}
		}
			
		/**
		 * Unbinds the resources of a view and all its children to minimise memory leaks 
		 * @param view the view to unbind
		 */
		private void unbindDrawables(View view) {
		    // Clears the background drawable's callback, recurses into each child, and then
		    // removes the children from the group. The children are unbound first because the
		    // group is emptied only afterwards.
		    if (view.getBackground() != null) {
		      view.getBackground().setCallback(null);
		    }
		    if (view instanceof ViewGroup) {
		      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		        unbindDrawables(((ViewGroup) view).getChildAt(i));
		      }
		      ((ViewGroup) view).removeAllViews();
		    }
		}

		private void toggleDrawers() {
	    	slidingDrawer.animateToggle();
		}
		
		private void closeSlidingDrawers() {
			slidingDrawer.animateClose();
		}
		
		/**
		 * With long-press mode off, BACK passes straight to the system and a released MENU toggles
		 * the drawer, while a MENU key-down does nothing.
		 * With it on, a short press only closes the drawer or shows a hint, and the key must be
		 * held to act. Every event handled here returns true, so the system does not see it.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// retVal starts true, so any branch that does not call the superclass consumes the
			// event.
			int keyCode = event.getKeyCode();
			int action = event.getAction();
			boolean retVal = true;
			
			if (!isLongPress && keyCode == KeyEvent.KEYCODE_BACK) { 
				retVal = super.dispatchKeyEvent(event);
				
			} else if(!isLongPress && keyCode == KeyEvent.KEYCODE_MENU) {  
				if (action == KeyEvent.ACTION_UP) {
					toggleDrawers();
				}
				
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(action==KeyEvent.ACTION_DOWN && event.getRepeatCount()==0) {
					// first press is consumed; only a held back key exits
				} else if(action==KeyEvent.ACTION_DOWN && event.getRepeatCount()==1) {
					finish();
					
				} else if(action==KeyEvent.ACTION_UP && event.getRepeatCount()==0) {
					if(slidingDrawer.isOpened()) {
						closeSlidingDrawers();
					} else {  
						if(!isFinishing()) { 
							Toast.makeText(this, R.string.text__long_press_to_exit_race_mode, Toast.LENGTH_SHORT).show();
						} else {
							retVal = super.dispatchKeyEvent(event);
						}
					}		
				} else { 
					retVal = super.dispatchKeyEvent(event);
					
				}
			} else if(keyCode == KeyEvent.KEYCODE_MENU) { 
				// A hold that reaches repeat 1 toggles the drawer. On release with fewer than 6
				// repeats, an open drawer is closed again, so the drawer stays open only when MENU
				// is held until repeat 6 or later; a short press with the drawer closed shows the
				// hint.
				if(action==KeyEvent.ACTION_DOWN) {
					menuDownCount=event.getRepeatCount();
					if(menuDownCount == 1) {
						toggleDrawers();
					}
				} else if(action==KeyEvent.ACTION_UP && event.getRepeatCount()==0) {
						if(menuDownCount<6) {
							if(slidingDrawer.isOpened()) {
								closeSlidingDrawers();
							} else {
								if(menuDownCount == 0) {
									if(!isFinishing()) { 
										Toast.makeText(this, R.string.text__long_press_buttons_in_race_mode, Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
				}
			} else { 
				// Keys other than BACK and MENU go to the system unchanged.
				retVal = super.dispatchKeyEvent(event);
			}
			
			return retVal;
		}
}
