/*
 * Renders a race as one scrolling list that places the ordered race marks between a start section
 * and a finish section. getCount adds five fixed rows to the marks. convertPositionToViewType maps
 * each position to a row layout, and getItemViewType turns that layout into a recycling type.
 * getView then inflates or reuses the row and fills it from startLine, finishLine or marks. The
 * start and finish lists each give a single row whose layout depends on how many marks they hold.
 * Rows are highlighted from the inherited currentLeg, where leg 0 is the start line, legs 1 to n
 * are the n marks and leg n+1 is the finish line.
 */
package com.zensaro.client.android.adaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.util.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class FullRaceArrayAdaptor extends RaceArrayAdaptor {

    @SuppressWarnings("unused")
    private static final String TAG = "FullRaceArrayAdaptor";

    /**
     * Rows 0 to 2 (start title, start line, marks title) come before the first mark, so mark index
     * = position - 3; for example position 5 shows marks.get(2), numbered 3.
     */
    private static final int ITEMS_BEFORE_MARKS = 3;

    /**
     * An empty start line, one mark or two marks picks the undefined, single or double row at
     * position 1. The list starts empty so the row can be chosen before resetMarks or setStartLine
     * is called.
     */
    private List<AndroidMark> startLine = new ArrayList<>();
    /**
     * Finish line marks, read the same way as startLine but for the last row at getCount()-1.
     */
    private List<AndroidMark> finishLine = new ArrayList<>();
    private String startLineText;
    private String unsetStartLineText;
    private String finishLineText;
    private String unsetFinishLineText;
    private String raceMarksText;
    /**
     * Decoded once in the constructor and shared by every title and start/finish row, so getView
     * does no bitmap decoding.
     */
    private Bitmap startFlagIcon;
    private Bitmap raceMarksFlagIcon;
    private Bitmap finishFlagIcon;

    /**
     * Holders for the most recently bound row of each kind; getView reassigns them on every call,
     * so each only describes the row currently being filled.
     */
    private TitleViewHolder titleViewHolder;
    private DoubleMarkViewHolder doubleMarkViewHolder;
    private EmptyViewHolder emptyViewHolder;
    private SingleMarkViewHolder singleMarkViewHolder;

    /**
     * The superclass sets up the inflater, the marks list and the rounding icons first; this then
     * resolves the heading and blurb strings and decodes the three flag icons.
     */
    public FullRaceArrayAdaptor(Context context, int textViewResourceId,
			List<AndroidMark> objects, View.OnClickListener click) {
		super(context, textViewResourceId, objects, click);
		startLineText = context.getString(R.string.text_start_line);
		unsetStartLineText = context.getString(R.string.text_edit_race_start_no_marks_blurb);
		finishLineText = context.getString(R.string.text_finish_line);
		unsetFinishLineText = context.getString(R.string.text_edit_race_finish_no_marks_blurb);
		raceMarksText = context.getString(R.string.text_race_marks);
		startFlagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_icon_start_cropped);
		raceMarksFlagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_icon_marks_cropped);
		finishFlagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_icon_finish_cropped);
	}

	/**
	 * Replaces the marks and current leg through the superclass, then the start and finish lists,
	 * which decide the layout of row 1 and of row getCount()-1.
	 */
	public  void resetMarks(List<AndroidMark> marks,
			List<AndroidMark> startLine, 
			List<AndroidMark> finishLine, 
			int currentLeg) {
		
		super.resetMarks(marks, currentLeg);
		this.startLine = startLine;
		this.finishLine = finishLine;
	}
	
    public void setStartLine(ArrayList<AndroidMark> start) {
        startLine = start;
    }

    public void setFinishLine(ArrayList<AndroidMark> finish) {
        finishLine = finish;
    }

    // number of view types this adaptor hands out
    @Override
    public int getViewTypeCount() {
        // Five recycling types, 0 to 4, matching the values getItemViewType produces for the
        // layouts convertPositionToViewType can return.
        return 5;
    }

    // what type is the view at this position?
    @Override
    public int getItemViewType(int position) {
        // Each layout maps to its own type number, so the list only hands getView a recycled row
        // of the same layout, whose tag then holds the matching holder class.
        int type;
        switch (convertPositionToViewType(position)) {
        case R.layout.race_view_list_title_item:
            type = 0;
            break;
        case R.layout.race_view_start_undefined_list_item:
            type = 1;
            break;
        case R.layout.race_view_start_single_item_list_item:
            type = 2;
            break;
        case R.layout.race_view_start_double_item_list_item:
            type = 3;
            break;
        case R.layout.race_view_mark_list_item:
            type = 4;
            break;
        case R.layout.empty_race_footer_list_item:
            type = 5;
            break;
        default:
            type = 4;
        }
        return type;
    }

    
    
    // translates the position to the correct view type 
    private int convertPositionToViewType(int position){

        // The fixed leading rows are checked before the tail rows. With no marks getCount() is 5,
        // so position 2 is still caught first as the marks title, position 3 is the finish title
        // and position 4 is the finish line.
        int viewType = R.layout.race_view_list_title_item;
        if (position == 0) { // 1st item --> title
            viewType = R.layout.race_view_list_title_item;
        } else if (position == 1) { // 2nd item could be a marker message, or
                                    // the start line
            if (startLine.size() == 0) { // no start line
                viewType = R.layout.race_view_start_undefined_list_item;
            } else if (startLine.size() == 1) { // single item start line
                viewType = R.layout.race_view_start_single_item_list_item;
            } else if (startLine.size() == 2) { // double item start line
                viewType = R.layout.race_view_start_double_item_list_item;
            } else {
                viewType = R.layout.race_view_mark_list_item;
            }
        } else if (position == 2) { // 3rd item is another title
            viewType = R.layout.race_view_list_title_item;
        } else if (position == (getCount() - 2)) {
            // second to last item is the finish line title
            viewType = R.layout.race_view_list_title_item;
        } else if (position == (getCount() - 1)) {
            // the last item is the finishing line (or an undefined message)
            if (finishLine.size() == 0) { // no finish line
                viewType = R.layout.race_view_start_undefined_list_item;
            } else if (finishLine.size() == 1) { // single item finish line
                viewType = R.layout.race_view_start_single_item_list_item;
            } else if (finishLine.size() == 2) { // double item finish line
                viewType = R.layout.race_view_start_double_item_list_item;
            } else {
                viewType = R.layout.race_view_mark_list_item;
            }
        } else {
            // Positions 3 to getCount()-3 are the marks.
            viewType = R.layout.race_view_mark_list_item;
        }
        
        return viewType;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ensure we are using the correct view depending on the type
        int layout = convertPositionToViewType(position);

        // Each case inflates the layout and builds its holder when there is no recycled row,
        // otherwise it takes the holder stored in the row's tag; it then binds that row's data.
        switch (layout) {
        /* this is a "no marks defined" message */
        case R.layout.empty_race_footer_list_item:
            // Inflate a new view if necessary
            if (convertView == null) {
                convertView = vi.inflate(R.layout.empty_race_footer_list_item,
                        null);
                emptyViewHolder = new EmptyViewHolder();
                emptyViewHolder.message = (TextView) convertView
                        .findViewById(R.id.empty_text_view);
                convertView.setTag(emptyViewHolder);
            } else {
                emptyViewHolder = (EmptyViewHolder) convertView.getTag();
            }
            break;
        /* this is a title */
        case R.layout.race_view_list_title_item:
            // Inflate a new view if necessary
            if (convertView == null) {
                convertView = vi.inflate(layout, null);
                titleViewHolder = new TitleViewHolder();
                titleViewHolder.title = (TextView) convertView
                        .findViewById(R.id.heading);
                titleViewHolder.titleImage = (ImageView) convertView.
                		findViewById(R.id.headingImage);
                convertView.setTag(titleViewHolder);
            } else {
                titleViewHolder = (TitleViewHolder) convertView.getTag();
            }
            // Title rows appear at 0, 2 and getCount()-2, so any title row that is neither 0 nor 2
            // is the finish heading.
            if (position == 0){
            	titleViewHolder.title.setText(startLineText);
            	titleViewHolder.titleImage.setImageBitmap(startFlagIcon);
            }else if (position == 2){
            	titleViewHolder.title.setText(raceMarksText);
            	titleViewHolder.titleImage.setImageBitmap(raceMarksFlagIcon);
            }else{
            	titleViewHolder.title.setText(finishLineText); 
            	titleViewHolder.titleImage.setImageBitmap(finishFlagIcon);
            }
          
            break;
        /* this is a waypoint*/
        case R.layout.race_view_mark_list_item:
            // Inflate a new view if necessary
            if (convertView == null) {
                convertView = vi.inflate(R.layout.race_view_mark_list_item, null);
                holder = new RaceArrayAdaptor.ViewHolder();
                holder.markName = (TextView) convertView.findViewById(R.id.mark_name);
                holder.markNumber = (TextView) convertView.findViewById(R.id.mark_number);
                holder.markBearing = (TextView) convertView.findViewById(R.id.mark_bearing);
                holder.markDistance = (TextView) convertView.findViewById(R.id.mark_distance);
                holder.roundingImage = (ImageView) convertView.findViewById(R.id.rounding_image);
                convertView.setTag(holder);
            } else {
                holder = (RaceArrayAdaptor.ViewHolder) convertView.getTag();
            }
            // Must follow the holder assignment above, because populateMarkView writes through the
            // shared holder field rather than taking it as an argument.
            populateMarkView(position, convertView);
            break;
        /* this is a start/finish line of type -- Double */
        case R.layout.race_view_start_double_item_list_item:
            if (convertView == null) {
                convertView = vi.inflate(layout, null);
                doubleMarkViewHolder = new DoubleMarkViewHolder();
                doubleMarkViewHolder.markName1 = (TextView) convertView.findViewById(R.id.heading1);
                doubleMarkViewHolder.markName2 = (TextView) convertView.findViewById(R.id.heading2);
                doubleMarkViewHolder.roundingImage1 = (ImageView) convertView.findViewById(R.id.icon1);
                doubleMarkViewHolder.roundingImage2 = (ImageView) convertView.findViewById(R.id.icon2);
                convertView.setTag(doubleMarkViewHolder);
            } else {
                doubleMarkViewHolder = (DoubleMarkViewHolder) convertView.getTag();
            }
            // Position 1 is the only start row, so any other double row is the finish line at
            // getCount()-1. Both branches read entries 0 and 1 of their list, and this layout is
            // chosen only when that list holds exactly two marks.
            if (position == 1) {
                doubleMarkViewHolder.markName1.setText(startLine.get(0).
                		getWaypoint().
                		getName());
                doubleMarkViewHolder.markName2.setText(startLine.get(1).
                		getWaypoint().
                		getName());
                doubleMarkViewHolder.roundingImage1.setImageBitmap(startFlagIcon);
                doubleMarkViewHolder.roundingImage2.setImageBitmap(startFlagIcon);
                if (currentLeg == 0){
                	convertView.setBackgroundResource(R.drawable.btn_drawer_menu_bg_selected);
                }else{
                	convertView.setBackgroundResource(R.drawable.empty_grey);
                }
            } else {
                doubleMarkViewHolder.markName1.setText(finishLine.get(0).
                		getWaypoint().
                		getName());
                doubleMarkViewHolder.markName2.setText(finishLine.get(1).
                		getWaypoint().
                		getName());
                doubleMarkViewHolder.roundingImage1.setImageBitmap(finishFlagIcon);
                doubleMarkViewHolder.roundingImage2.setImageBitmap(finishFlagIcon);
                // The finish row sits at position marks.size()+4, so position - 3 is
                // marks.size()+1, the leg after the last mark; for example with 4 marks the finish
                // row is position 8 and is highlighted when currentLeg is 5.
                if (currentLeg == (position - 3)){
                	convertView.setBackgroundResource(R.drawable.btn_drawer_menu_bg_selected);
                }else{
                	convertView.setBackgroundResource(R.drawable.empty_grey);
                }
            }
            break;
        /* this is a start/finish line of type -- Single */
        case R.layout.race_view_start_single_item_list_item:
            if (convertView == null) {
                convertView = vi.inflate(layout, null);
                singleMarkViewHolder = new SingleMarkViewHolder();
                singleMarkViewHolder.markName1 = (TextView) convertView
                        .findViewById(R.id.heading1);
                singleMarkViewHolder.roundingImage1 = (ImageView) convertView.findViewById(R.id.icon1);
                convertView.setTag(singleMarkViewHolder);
            } else {
                singleMarkViewHolder = (SingleMarkViewHolder) convertView.getTag();
            }
            // Same start/finish split as the double row, reading only entry 0 of the list.
            if (position == 1) {
                singleMarkViewHolder.markName1.setText(startLine.get(0).
                		getWaypoint().
                		getName());
                singleMarkViewHolder.roundingImage1.setImageBitmap(startFlagIcon);
                if (currentLeg == 0){
                	convertView.setBackgroundResource(R.drawable.btn_drawer_menu_bg_selected);
                }else{
                	convertView.setBackgroundResource(R.drawable.empty_grey);
                }
            } else {
                singleMarkViewHolder.markName1.setText(finishLine.get(0).
                		getWaypoint().
                		getName());
                singleMarkViewHolder.roundingImage1.setImageBitmap(finishFlagIcon);
                if (currentLeg == (position - 3)){
                	convertView.setBackgroundResource(R.drawable.btn_drawer_menu_bg_selected);
                }else{
                	convertView.setBackgroundResource(R.drawable.empty_grey);
                }
            }
            break;
        /* this is an undefined start/finish line */
        case R.layout.race_view_start_undefined_list_item:
            // Inflate a new view if necessary
            if (convertView == null) {
                convertView = vi.inflate(layout, null);
                emptyViewHolder = new EmptyViewHolder();
                emptyViewHolder.message = (TextView) convertView
                        .findViewById(R.id.blurb);
                convertView.setTag(emptyViewHolder);
            } else {
                emptyViewHolder = (EmptyViewHolder) convertView.getTag();
            }
            // The blurb says that no start marks or no finish marks are set, depending on which
            // end of the list the row is at.
            if (position == 1) {
                emptyViewHolder.message.setText(unsetStartLineText);
            } else {
                emptyViewHolder.message.setText(unsetFinishLineText);
            }
            break;
        }
        return convertView;
    }

    /**
	 * Populates the view for marks
	 * 
	 * @param position
	 * @param convertView
	 */
	private void populateMarkView(int position, View convertView) {
		// Shifts past the three leading rows to index the marks list, so position 3 reads mark 0.
		AndroidMark mark = marks.get(position-ITEMS_BEFORE_MARKS);
		if (mark != null) {
			holder.markName.setText(mark.toString());
			// Shows the 1-based mark number, for example 4 at position 6.
			holder.markNumber.setText(String.valueOf(position+1-ITEMS_BEFORE_MARKS));
			Double bearing = mark.getBearing();
			// A bearing of -1 means it is not known; any other value is formatted with
			// DistanceUtil.oneDForm and followed by the degree symbol.
			if (bearing.doubleValue() != -1) {
				String text = DistanceUtil.oneDForm.format(bearing);
				holder.markBearing.setText(text + DistanceUtil.DEGREES_SYMBOL);
			} else {
				holder.markBearing.setText("unknown");
			}
			// Positive distances below DistanceUtil.NAUT_MILE_IN_METER are shown in metres. Zero,
			// negative values other than -1, and distances at or above that bound are scaled by
			// DistanceUtil.NAUT_MILE and shown as nm. Only -1 shows unknown.
			Double distance = mark.getDistance();
			// <1852 then use meters
			if (distance > 0 && distance < DistanceUtil.NAUT_MILE_IN_METER) {
				String text = DistanceUtil.oneDForm.format(distance);
				holder.markDistance.setText(text + " metres");
			} else if (distance.doubleValue() != -1) {
				String text = DistanceUtil.twoDForm.format(distance * DistanceUtil.NAUT_MILE);
				holder.markDistance.setText(text + " nm");
			} else {
				holder.markDistance.setText("unknown");
			}
			// "p" shows the port rounding icon and "s" the starboard one. Any other value shows
			// none, also in a recycled row.
			if (mark.getRounding().equals("p")) {
				holder.roundingImage.setImageBitmap(mIcon1);
			} else if (mark.getRounding().equals("s")) {
				holder.roundingImage.setImageBitmap(mIcon2);
			} else {
				holder.roundingImage.setImageBitmap(null);
			}
			
			// Leg k is headed by mark k-1, so the mark row at position p is highlighted when
			// currentLeg is p - 2; for example position 3, the first mark, is selected when
			// currentLeg is 1.
			if (currentLeg == (position-2)){
            	convertView.setBackgroundResource(R.drawable.btn_drawer_menu_bg_selected);
            }else{
            	convertView.setBackgroundResource(R.drawable.empty_grey);
            }
			
		}
	}
	
	@Override
	public int getCount() {
		// With n marks the list holds n + 5 rows: three before the marks, then the finish title
		// and the finish line; for example 4 marks give 9 rows.
		return marks.size() + ITEMS_BEFORE_MARKS + 2; //add 2 for finish title heading and finish line
	}

	// Scope holders
	static class TitleViewHolder {
        TextView title;
        ImageView titleImage;
        
    }

    /**
     * Holds the single name and flag of a one-mark start or finish line.
     */
    static class SingleMarkViewHolder {
        TextView markName1;
        ImageView roundingImage1;

    }

    static class EmptyViewHolder {
        TextView message;
    }

    /**
     * Holds both names and flags of a two-mark start or finish line.
     */
    static class DoubleMarkViewHolder {

        TextView markName1;
        ImageView roundingImage1;
        TextView markName2;
        ImageView roundingImage2;

    }

}
