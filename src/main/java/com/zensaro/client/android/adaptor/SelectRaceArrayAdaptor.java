package com.zensaro.client.android.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensaro.ProjectConstants;
import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.model.Race;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Custom adapter to populate the race selection list
 * 
 * 
 */
public class SelectRaceArrayAdaptor extends ArrayAdapter<String[]> {

    @SuppressWarnings("unused")
    private static final String TAG = "SelectRaceArrayAdaptor";

    // data positions
    private static final int UUID = 0;
    /**
     * Column indices into the reworked rows built by enhanceRacesArray, not into the raw database
     * rows.
     */
    private static final int NAME = 1;
    private static final int DATE = 2;
    private static final int TIME = 3;
    private static final int STATUS = 4;
    private static final int LEG_COUNT = 5;
    

    private static DateFormat dateFormat = DateFormat
            .getDateInstance(DateFormat.MEDIUM);
    private static DateFormat timeFormat = DateFormat
            .getTimeInstance(DateFormat.SHORT);

    private RaceViewHolder holder;
    private final LayoutInflater vi;

    /**
     * Held apart from the superclass's storage. getCount and getView read only this list.
     */
    ArrayList<String[]> races;
    int viewId;
    RaceManagerApplication app;
    

    public SelectRaceArrayAdaptor(Context context, int listItemViewId, RaceManagerApplication app) {
        super(context, listItemViewId);
        this.app = app;  
        this.viewId = listItemViewId;
        races = new ArrayList<>();
        vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reworks the raw race data to make it more presentation friendly.
     * 
     * @param raceList 
     * 			the raw data to be adjusted.
     * @return the friendlied data.
     */
    private ArrayList<String[]> enhanceRacesArray(ArrayList<String[]> raceList) {
        // Each raw row must have at least 8 entries. It is mapped as raw 5 to UUID, 1 to name, 2
        // to both date and time, 3/4/6 to status, and 7 to leg count.
        ArrayList<String[]> temp = new ArrayList<>();
        for (String[] row : raceList) {
            String[] newrow = {row[5],
                               row[1],
                               format(row[2], dateFormat),
                               format(row[2], timeFormat),
                               determineRaceStatus(row[3],
                                                   row[4],
                                                   row[6]),
                               row[7]
                               };
            
            temp.add(newrow);
        }
        return temp;
    }

    /**
     * Converts the date/time from the database to a more presentable format.
     * 
     * @param dateString the date string stored in the database.
     * @param destFormat presentation format to use.
     * 
     * @return the presentable date string.
     */
    private String format(String dateString, DateFormat destFormat) {
        // take a date/time from the db and present it
        String s = "";
        try {
            // An unparsable or null date gives an empty string instead of an exception.
            s = destFormat.format(ProjectConstants.STANDARD_DATE_FORMAT.parse(dateString));
        } catch (ParseException | NullPointerException e) {
        }

        return s;
    }
    
    /** 
     * Generates the race status representation
     * 
     * @param dateFinished the finished date (if race is over)
     * @param currentLeg the current leg index
     * @param raceStatus Status of upload/download
     * @return a descriptive string suitable for display
     */
    private String determineRaceStatus(String dateFinished, String currentLeg, String raceStatus){
        String ret = "";
        
        // Null and "" are treated alike. With no transfer status, the finish date decides first,
        // then the leg index.
        if (raceStatus == null || raceStatus.equals("")){
            if (dateFinished == null || dateFinished.equals("")){
                // currentLeg must be an integer string. A leg above 0 counts as in progress; 0 or
                // below counts as not started.
                if (Integer.valueOf(currentLeg) > 0){
                    ret = getContext().getString(R.string.text__race_in_progress);
                }else{
                    ret = getContext().getString(R.string.text__race_not_started);
                }
            }else{
                ret = getContext().getString(R.string.text__race_completed);
            }            
        }else{
            // A non-numeric status throws NumberFormatException. Only 0 has its own text; every
            // other number shows as unknown.
            switch (Integer.valueOf(raceStatus)){
            case Race.RACE_STATUS_NEW:
                ret = getContext().getString(R.string.text__to_be_retrieved);
                break;          
            default:
                ret = getContext().getString(R.string.text__unknown);
            }
        }
        return ret;
    }

    @Override
    public int getCount() {
        return races.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate a new view if necessary
        if (convertView == null) {
            convertView = vi.inflate(viewId, null);
            holder = new RaceViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.date = (TextView) convertView.findViewById(R.id.race_date);
            holder.time = (TextView) convertView.findViewById(R.id.race_time);
            holder.status = (TextView) convertView
                    .findViewById(R.id.race_status);
            holder.legs = (TextView) convertView.findViewById(R.id.leg_count);
            holder.popupButton = (ImageView) convertView.findViewById(R.id.popup_menu_button);

            // Bind holder to view
            convertView.setTag(holder);

        } else {
            // Reuse the holder bound to the recycled view
            holder = (RaceViewHolder) convertView.getTag();
        }
        
        // The tag is a fixed marker, not the position. getUUID(index) maps a list position to its
        // race.
        holder.popupButton.setTag("popupbutton");
        
        holder.raceUuid = races.get(position)[UUID];
        holder.name.setText(races.get(position)[NAME]);
        holder.date.setText(races.get(position)[DATE]);
        holder.time.setText(races.get(position)[TIME]);
        holder.status.setText(races.get(position)[STATUS]);
        holder.legs.setText(races.get(position)[LEG_COUNT]);

        return convertView;
    }

    /**
     * Repopulates the array with recent data 
     */
    public void refresh(){
        // Rebuilds the list from the database and swaps the reference. No change notification is
        // sent here.
        races = enhanceRacesArray(app.getDB().getAllRacesAsArrayList());
    }
    
    public String getUUID(int index){
        return races.get(index)[UUID];
    }
    
    class RaceViewHolder {
        TextView name;
        TextView date;
        TextView time;
        TextView legs;
        TextView status;
        ImageView popupButton;
        String raceUuid;
    }

}
