/*
 * Binds a list of race marks to editable rows, one row per mark, each showing its name, 1-based
 * number, bearing, distance, rounding icon and a popup menu button. The constructor stores the
 * list and the click listener and decodes the rounding icons. resetMarks and setCurrentLeg change
 * the data and the highlighted leg, and getView reads both each time a row is bound. The inflater,
 * holder, marks, currentLeg and icon fields are reused by subclasses such as FullRaceArrayAdaptor
 * with their own row layouts.
 */
package com.zensaro.client.android.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.util.DistanceUtil;

import java.util.List;

/**
 * Custom adaptor to populate the edit_race_waypoint_list_item with marks in a
 * given race.
 * 
 */
public class RaceArrayAdaptor extends ArrayAdapter<AndroidMark> {

    @SuppressWarnings("unused")
    private static final String TAG = "RaceArrayAdaptor";

    /**
     * The holder below is reassigned in getView, so it points at the holder of the row most
     * recently bound.
     */
    protected LayoutInflater vi;
    protected ViewHolder holder;
    /**
     * The list the rows read from; getCount and getView use this field, so after resetMarks it can
     * differ from the list handed to the superclass constructor.
     */
    List<AndroidMark> marks;

    // listener for the popup menu button of each mark
    protected View.OnClickListener click;

    protected Activity parentActivity;

    /**
     * Index of the highlighted mark; in this adaptor leg i highlights row i.
     */
    protected int currentLeg;

    protected RaceManagerApplication app;

    /**
     * Port and starboard rounding icons, chosen by a mark's rounding value "p" or "s" here and in
     * subclasses.
     */
    protected Bitmap mIcon1;
    protected Bitmap mIcon2;
    private Bitmap mIcon3;
    private Bitmap mIcon4;

    public RaceArrayAdaptor(Context context, int textViewResourceId,
            List<AndroidMark> objects, View.OnClickListener click) {
        super(context, textViewResourceId, objects);

        this.click = click;
        marks = objects;
        vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mIcon1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_round_mark_port);
        mIcon2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_round_mark_starboard);
        mIcon3 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_round_mark_port);
        mIcon4 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_round_mark_starboard);
    }

    /**
     * Swaps in a new marks list and leg; the list given to the superclass is left as it was.
     */
    public void resetMarks(List<AndroidMark> marks, int currentLeg) {
        this.marks = marks;
        this.currentLeg = currentLeg;
    }

    /**
     * Sets the index of the current leg so that we can highlight the 
     * background color of the mark at the head of the leg
     * 
     * @param currentLeg the new leg index.
     */
    public void setCurrentLeg(int currentLeg){
        this.currentLeg = currentLeg;
    }
    
    
    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate a new view if necessary
        if (convertView == null) {
            convertView = vi.inflate(R.layout.edit_race_waypoint_list_item,
                    null);
            holder = new ViewHolder();
            holder.markName = (TextView) convertView
                    .findViewById(R.id.mark_name);
            holder.markNumber = (TextView) convertView
                    .findViewById(R.id.mark_number);
            holder.markBearing = (TextView) convertView
                    .findViewById(R.id.mark_bearing);
            holder.markDistance = (TextView) convertView
                    .findViewById(R.id.mark_distance);
            holder.roundingImage = (ImageView) convertView
                    .findViewById(R.id.rounding_image);

            holder.draggerImage = (ImageView) convertView
                    .findViewById(R.id.icon);

            holder.popupButton = (ImageButton) convertView
                    .findViewById(R.id.popup_menu_button);
            // The listener is attached once per inflated row. The row's position is stored in the
            // button tag at bind time, so one listener can tell the rows apart.
            holder.popupButton.setOnClickListener(click);

            // Bind holder to view
            convertView.setTag(holder);

        } else {
            // Reuse the holder bound to the recycled view
            holder = (ViewHolder) convertView.getTag();
        }

        AndroidMark mark = marks.get(position);
        if (mark != null) {
            // Reset on every bind because a recycled row may have shown another position.
            holder.popupButton.setTag(Integer.valueOf(position));
            holder.markName.setText(mark.toString());
            holder.markNumber.setText(String.valueOf(position + 1));
            Double bearing = mark.getBearing();
            if (bearing.doubleValue() != -1) {
                String text = DistanceUtil.oneDForm
                        .format(bearing);
                holder.markBearing.setText(text + DistanceUtil.DEGREES_SYMBOL);
            } else {
                holder.markBearing.setText("unknown");
            }
            // A distance of -1 shows unknown; positive distances under
            // DistanceUtil.NAUT_MILE_IN_METER show in metres, and the rest are scaled to nm.
            Double distance = mark.getDistance();
            // <1852 then use meters
            if (distance > 0 && distance < DistanceUtil.NAUT_MILE_IN_METER) {
                String text = DistanceUtil.oneDForm
                        .format(distance);
                holder.markDistance.setText(text + " metres");
            } else if (distance.doubleValue() != -1) {
                String text = DistanceUtil.twoDForm
                        .format(distance * DistanceUtil.NAUT_MILE);
                holder.markDistance.setText(text + " nm");
            } else {
                holder.markDistance.setText("unknown");
            }
            if (mark.getRounding().equals("p")) {
                holder.roundingImage.setImageBitmap(mIcon1);
            } else if (mark.getRounding().equals("s")) {
                holder.roundingImage.setImageBitmap(mIcon2);
            }
            // set the background color of the mark that is within the current leg
            if (currentLeg == position){
            	convertView.setBackgroundResource(R.drawable.empty_red);
            }else{
            	convertView.setBackgroundResource(R.drawable.empty_grey);
            }
            
            // Sets the edit-mode look on every bind, hiding the drag handle, showing the popup
            // button and removing padding, so a recycled row never keeps another state.
            holder.draggerImage.setVisibility(View.GONE);
            holder.popupButton.setVisibility(View.VISIBLE);
            convertView.setPadding(0, 0, 0, 0);
        }
        return convertView;
    }

    // Scope holders
    static class ViewHolder extends EditRaceArrayAdaptor.BaseViewHolder {
        TextView markName;
        TextView markNumber;
        TextView markBearing;
        TextView markDistance;
        ImageView draggerImage;
        ImageView popupButton;
        ImageView roundingImage;
        int markNumberInt;
    }

}
