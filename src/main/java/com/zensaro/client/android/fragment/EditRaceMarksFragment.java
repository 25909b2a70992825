/*
 * Fragment that shows the current race's marks in a list the user can drag to reorder. Setup waits
 * for onActivityCreated, which finds views through the host activity, binds a RaceArrayAdaptor to
 * the current race's mark list, and shows a blurb when there are no marks. onResume refreshes the
 * adaptor and the blurb, and a drop reorders the marks through the race manager before telling the
 * adaptor to redraw.
 */
package com.zensaro.client.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.TouchListView;
import com.zensaro.client.android.adaptor.RaceArrayAdaptor;
import com.zensaro.client.android.application.RaceManagerApplication;

public class EditRaceMarksFragment extends Fragment implements View.OnClickListener {
	
	static final int EDIT_MARKS_RETURN_CODE = 1002;	
	private @SuppressWarnings("unused") static final String TAG = "EditRaceMarksFragment";
	
	private TextView noMarksBlurb;
	private TouchListView editCourseWayPoints;
	private RaceManagerApplication app;

	private RaceArrayAdaptor myAdaptor;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a container attaches the layout to it, and the view returned by super is
		// the Fragment default, so the child views are later found through the activity rather
		// than through this fragment's own view.
		inflater.inflate(R.layout.edit_race_marks_activity, container);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		app = (RaceManagerApplication) getActivity().getApplication();
	    

	    noMarksBlurb = (TextView) getActivity().findViewById(R.id.text_newcourse_no_marks_blurb);

		editCourseWayPoints = (TouchListView) getActivity().findViewById(R.id.listview_new_course_waypoints);
	
		// onDrop is a field set when the fragment is constructed, so it is already non-null here.
		editCourseWayPoints.setDropListener(onDrop);

	    
		myAdaptor = new RaceArrayAdaptor(getActivity(),
				R.layout.edit_race_waypoint_list_item,
	    		app.getRaceManager().getCurrentRace().getMarkList(), this);
    
		
	    editCourseWayPoints.setAdapter(myAdaptor);
	    editCourseWayPoints.setItemsCanFocus(true);

	    
	    // At this point the blurb is only ever shown; hiding it again when marks exist is left to
	    // onResume.
	    if (app.getRaceManager().getMarkListLength() == 0) {
	    	noMarksBlurb.setVisibility(View.VISIBLE);
	    }
	   	
	    
	    
	    // Resets the new adaptor from the same mark list it was built with, then asks the list to
	    // redraw.
	    myAdaptor.resetMarks(app.getRaceManager().getCurrentRace().getMarkList(), -1);
	   	myAdaptor.notifyDataSetChanged();
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
	    // the adaptor only exists once the activity has been created
	    if (myAdaptor != null) {
	    	Log.d(TAG,"Resume called");
		   	myAdaptor.resetMarks(app.getRaceManager().getCurrentRace().getMarkList(), -1);
		   	myAdaptor.notifyDataSetChanged();
	    	if (app.getRaceManager().getMarkListLength() == 0) {
	    		noMarksBlurb.setVisibility(View.VISIBLE);
		    } else {
		    	noMarksBlurb.setVisibility(View.INVISIBLE);
		    }
	   }
	}

	@Override
	public void onClick(View v) {
		
	}


    /**
     * Called by TouchListView after a drag; for example, dragging the first row below the third
     * passes from=0, to=2, which the race manager applies to the race's mark order.
     */
    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
        	app.getRaceManager().reorderMarkPosition(from, to);
	    	// The adaptor is only notified, not reset, so the new order shows only if its data
	    	// reflects the reordered mark list.
	    	myAdaptor.notifyDataSetChanged();
	    	editCourseWayPoints.invalidate();//forces update
	    	Log.d(TAG,"from: " + Integer.toString(from) + " to: " + Integer.toString(to));
        }
    };

	

}
