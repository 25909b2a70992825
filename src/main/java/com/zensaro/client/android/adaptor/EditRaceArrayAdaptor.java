/*
 * Feeds a race-editing list with a fixed frame of rows around the race's marks. The frame is a
 * start-line header with its port and starboard ends, a race-marks header, one row per mark, then
 * an add-marks row, a finish-line header and the finish port and starboard ends.
 * convertPositionToViewType is the one place that maps a position to a layout resource, and
 * getItemViewType, isEnabled and getView all branch on its result. The line-end marks are read
 * from the application's current race in the constructor and again on every resetMarks.
 * notifyDataSetChanged reloads the mark list from that race before the list redraws.
 */
package com.zensaro.client.android.adaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.util.DistanceUtil;

import java.util.List;

/**
 * The ListArrayAdapter which handles the mark rounding views.
 */
public class EditRaceArrayAdaptor extends RaceArrayAdaptor {
	private static final String TAG = "EditRaceArrayAdaptor";

	/**
	 * Holders bound by the most recent getView call for each row kind; they are reassigned on
	 * every call, so they carry no state from one row to the next.
	 */
	private TitleViewHolder titleViewHolder;
	private SingleMarkViewHolder singleMarkViewHolder;
	private EmptyViewHolder emptyViewHolder;

	/**
	 * Ends of the start and finish lines; a null end turns its row into a prompt row instead of a
	 * mark row.
	 */
	private AndroidMark startLinePort, startLineStarboard, finishLinePort, finishLineStarboard;
	private String startLineText, unsetStartLinePortText, unsetStartLineStarboardText;
	private String finishLineText, unsetFinishLinePortText, unsetFinishLineStartboardText;
	private String addMarksText, raceMarksText;
	/**
	 * Decoded once in the constructor and shared by every start or finish row, so getView never
	 * decodes resources per row.
	 */
	private Bitmap startFlagIcon, finishFlagIcon;
	private Drawable portRoundingIcon, starboardRoundingIcon;
	/**
	 * Rows above the first mark: start header, start port, start starboard and race-marks header.
	 * Subtracting it turns a list position into an index into marks.
	 */
	public static final int ITEMS_BEFORE_MARKS = 4;

	public EditRaceArrayAdaptor(final Context context, final int textViewResourceId, final List<AndroidMark> objects,
			final View.OnClickListener click, final RaceManagerApplication app) {
		super(context, textViewResourceId, objects, click);
		// These four fields must be set before the first getView, because
		// convertPositionToViewType reads them to choose each line-end row's layout.
		this.startLinePort = app.getRaceManager().getCurrentRace().getStartLinePort();
		this.startLineStarboard = app.getRaceManager().getCurrentRace().getStartLineStarboard();
		this.finishLinePort = app.getRaceManager().getCurrentRace().getFinishLinePort();
		this.finishLineStarboard = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
		// Strings are looked up once here so getView only has to assign them to recycled views.
		this.startLineText = context.getString(R.string.text_start_line);
		this.unsetStartLinePortText = context.getString(R.string.text_edit_race_start_no_port_mark_blurb);
		this.unsetStartLineStarboardText = context.getString(R.string.text_edit_race_start_no_starboard_mark_blurb);
		this.finishLineText = context.getString(R.string.text_finish_line);
		this.unsetFinishLinePortText = context.getString(R.string.text_edit_race_finish_no_port_mark_blurb);
		this.unsetFinishLineStartboardText = context.getString(R.string.text_edit_race_finish_no_starboard_mark_blurb);
		this.addMarksText = context.getString(R.string.text_edit_race_add_marks);
		this.raceMarksText = context.getString(R.string.text_race_marks);
		this.app = app;
		this.startFlagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_icon_start_cropped);
		this.finishFlagIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.tab_icon_finish_cropped);
		portRoundingIcon = context.getResources().getDrawable(R.drawable.icon_edit_race_port_mark_bg);
		starboardRoundingIcon = context.getResources().getDrawable(R.drawable.icon_edit_race_starboard_mark_bg);
	}

	@Override
	public void resetMarks(final List<AndroidMark> marks, final int selectedMarkIndex) {
		// The superclass replaces the marks first. The line ends are then reread because layouts
		// are chosen from them; stale values would pick a mark row for an end that has been
		// cleared, or a prompt row for one that was just set.
		super.resetMarks(marks, selectedMarkIndex);
		this.startLinePort = app.getRaceManager().getCurrentRace().getStartLinePort();
		this.startLineStarboard = app.getRaceManager().getCurrentRace().getStartLineStarboard();
		this.finishLinePort = app.getRaceManager().getCurrentRace().getFinishLinePort();
		this.finishLineStarboard = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
	}

	@Override
	public void notifyDataSetChanged() {
		// Every notification rereads the current race's mark list, passing -1 as the selected
		// index. Callers therefore only need to change the race and notify.
		resetMarks(app.getRaceManager().getCurrentRace().getMarkList(), -1);
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// allows a different convertView layout of each type of row, as startLinePort, raceMarks and finishLine
		// can be populated with different views.
		return 5;
	}

	@Override
	public int getItemViewType(final int position) {
		// Layout types:
		// 0. title row,
		// 1. undefined / add marks row,
		// 2. port line mark row,
		// 3. starboard line mark row,
		// 4. updateable race mark rows, and
		// 5. footer row.
		int type = 0;
		// Maps the layout id to a small type number, with both header kinds sharing type 0. The
		// list only offers a recycled convertView of the same type, which keeps the holder casts
		// in getView matching the inflated layout.
		switch (convertPositionToViewType(position)) {
			case R.layout.edit_race_start_line_header_list_item:
				type = 0;
				break;
			case R.layout.edit_race_start_undefined_list_item:
				type = 1;
				break;
			case R.layout.edit_race_start_port_item_list_item:
				type = 2;
				break;
			case R.layout.edit_race_start_starboard_item_list_item:
				type = 3;
				break;
			case R.layout.edit_race_waypoint_list_item:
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

	/**
	 * Returns a layout resource id rather than a small index. Example with three marks: getCount
	 * is 11, so 0 is the start header, 1 and 2 the start ends, 3 the race-marks header, 4 to 6 the
	 * marks, 7 the add-marks row, 8 the finish header, and 9 and 10 the finish ends.
	 */
	private int convertPositionToViewType(final int position) {
		int viewType = 0;

		// With no marks getCount is 8 and the end rows begin at 4, right after the race-marks
		// header. The fixed positions 0 to 3 and the end positions therefore never overlap.
		if (position == 0) { 				viewType = R.layout.edit_race_start_line_header_list_item; }

		else if (position == 1) {
			if (startLinePort != null) { 		viewType = R.layout.edit_race_start_port_item_list_item; }
			else { 								viewType = R.layout.edit_race_start_undefined_list_item; }
		}
		else if (position == 2) {
			if (startLineStarboard != null) { 	viewType = R.layout.edit_race_start_starboard_item_list_item; }
			else { 								viewType = R.layout.edit_race_start_undefined_list_item; }
		}
		else if (position == 3) { 			viewType = R.layout.edit_race_start_line_header_list_item; }


		else if (position == getCount() - 4) {viewType = R.layout.edit_race_start_undefined_list_item; }
		else if (position == getCount() - 3) {viewType = R.layout.edit_race_start_line_header_list_item; }
		else if (position == getCount() - 2) {
			if (finishLinePort != null) { 		viewType = R.layout.edit_race_start_port_item_list_item; }
			else { 								viewType = R.layout.edit_race_start_undefined_list_item; }
		}
		else if (position == getCount() - 1) {
			if (finishLineStarboard != null) { 	viewType = R.layout.edit_race_start_starboard_item_list_item; }
			else { 								viewType = R.layout.edit_race_start_undefined_list_item; }
		}
		else {
			viewType = R.layout.edit_race_waypoint_list_item;
		}
		return viewType;
	}

	@Override
	public boolean isEnabled(final int position) {
		boolean isEnabled = true;
		// Header rows report disabled so the list does not treat them as selectable or clickable;
		// every other row kind is enabled.
		switch (convertPositionToViewType(position)) {
			case R.layout.edit_race_start_line_header_list_item:
				isEnabled = false;
				break;
			default:
				isEnabled = true;
				break;
		}
		return isEnabled;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The same layout id picks both the branch below and the layout to inflate.
		final int layout = convertPositionToViewType(position);
		switch (layout)  {
			case R.layout.edit_race_start_line_header_list_item:
				if (convertView == null) {
					convertView = vi.inflate(layout, null);
					titleViewHolder = new TitleViewHolder();
					titleViewHolder.title = (TextView) convertView.findViewById(R.id.blurb);
					convertView.setTag(titleViewHolder);
					convertView.setClickable(false);
					convertView.setFocusable(false);
					convertView.setEnabled(false);
				} else {
					titleViewHolder = (TitleViewHolder) convertView.getTag();
				}
				// One header layout serves three titles; any header position other than 0 or 3 is
				// the finish header at getCount() - 3.
				if (position == 0) {
					titleViewHolder.title.setText(startLineText);
				} else if (position == 3) {
					titleViewHolder.title.setText(raceMarksText);
				} else {
					titleViewHolder.title.setText(finishLineText);
				}
				convertView.setPadding(0, 0, 0, 0);
				convertView.setVisibility(View.VISIBLE);
				convertView.setEnabled(false);
				convertView.setClickable(false);
				break;

			case R.layout.edit_race_start_port_item_list_item:
				if (convertView == null) {
					convertView = vi.inflate(layout, null);
					singleMarkViewHolder = new SingleMarkViewHolder();
					singleMarkViewHolder.markName1 = (TextView) convertView.findViewById(R.id.heading1);
					singleMarkViewHolder.roundingImage1 = (ImageView) convertView.findViewById(R.id.icon1);
					singleMarkViewHolder.popupButton = (ImageView) convertView.findViewById(R.id.popup_menu_button);
					// Every row kind that has a popup button gives it the same tag string.
					singleMarkViewHolder.popupButton.setTag("popupbutton");
					singleMarkViewHolder.draggerImage = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(singleMarkViewHolder);
				} else {
					singleMarkViewHolder = (SingleMarkViewHolder) convertView.getTag();
					singleMarkViewHolder.draggerImage.setVisibility(View.GONE);
					singleMarkViewHolder.popupButton.setVisibility(View.VISIBLE);
				}
				// This layout is only chosen when the matching end is non-null, so the getWaypoint
				// call cannot meet a null end. Start rows store their position, while finish rows
				// store a negative offset from the end (-2 here), which stays the same when marks
				// are added or removed.
				if (position == 1) {
					singleMarkViewHolder.position = position;
					singleMarkViewHolder.markName1.setText(startLinePort.getWaypoint().getName());
					singleMarkViewHolder.roundingImage1.setImageBitmap(startFlagIcon);
				} else if (position == getCount() - 2) {
					singleMarkViewHolder.position = -2;
					singleMarkViewHolder.markName1.setText(finishLinePort.getWaypoint().getName());
					singleMarkViewHolder.roundingImage1.setImageBitmap(finishFlagIcon);
				}
				convertView.setBackgroundResource(R.drawable.btn_drawer_icon_bg_multistate);
				convertView.setVisibility(View.VISIBLE);
				convertView.setPadding(0, 0, 0, 0);
				break;

			case R.layout.edit_race_start_starboard_item_list_item:
				if (convertView == null) {
					convertView = vi.inflate(layout, null);
					singleMarkViewHolder = new SingleMarkViewHolder();
					singleMarkViewHolder.markName1 = (TextView) convertView.findViewById(R.id.heading1);
					singleMarkViewHolder.roundingImage1 = (ImageView) convertView.findViewById(R.id.icon1);
					singleMarkViewHolder.popupButton = (ImageView) convertView.findViewById(R.id.popup_menu_button);
					singleMarkViewHolder.popupButton.setTag("popupbutton");
					singleMarkViewHolder.draggerImage = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(singleMarkViewHolder);
				} else {
					singleMarkViewHolder = (SingleMarkViewHolder) convertView.getTag();
					singleMarkViewHolder.draggerImage.setVisibility(View.GONE);
					singleMarkViewHolder.popupButton.setVisibility(View.VISIBLE);
				}
				// Same scheme for starboard ends: position 2 for the start line, -1 for the finish
				// line at the last position.
				if (position == 2) {
					singleMarkViewHolder.position = position;
					singleMarkViewHolder.markName1.setText(startLineStarboard.getWaypoint().getName());
					singleMarkViewHolder.roundingImage1.setImageBitmap(startFlagIcon);
				} else if (position == getCount() - 1) {
					singleMarkViewHolder.position = -1;
					singleMarkViewHolder.markName1.setText(finishLineStarboard.getWaypoint().getName());
					singleMarkViewHolder.roundingImage1.setImageBitmap(finishFlagIcon);
				}
				convertView.setBackgroundResource(R.drawable.btn_drawer_icon_bg_multistate);
				convertView.setVisibility(View.VISIBLE);
				convertView.setPadding(0, 0, 0, 0);
				break;

			case R.layout.edit_race_start_undefined_list_item:
				if (convertView == null) {
					convertView = vi.inflate(layout, null);
					emptyViewHolder = new EmptyViewHolder();
					emptyViewHolder.popupButton = (ImageView) convertView.findViewById(R.id.right_pointing_arrow_button);
					emptyViewHolder.popupButton.setTag("popupbutton");
					emptyViewHolder.message = (TextView) convertView.findViewById(R.id.blurb);
					convertView.setTag(emptyViewHolder);
				} else {
					emptyViewHolder = (EmptyViewHolder) convertView.getTag();
				}
				// Prompt rows follow the same numbering: 1 and 2 for unset start ends, -4 for the
				// add-marks row, and -2 and -1 for unset finish ends.
				if (position == 1) {
					emptyViewHolder.position = position;
					emptyViewHolder.message.setText(unsetStartLinePortText);
				} else if (position == 2) {
					emptyViewHolder.position = position;
					emptyViewHolder.message.setText(unsetStartLineStarboardText);
				} else if (position == getCount() - 4) {
					emptyViewHolder.position = -4;
					emptyViewHolder.message.setText(addMarksText);
				} else if (position == getCount() - 2) {
					emptyViewHolder.position = -2;
					emptyViewHolder.message.setText(unsetFinishLinePortText);
				} else if (position == getCount() - 1) {
					emptyViewHolder.position = -1;
					emptyViewHolder.message.setText(unsetFinishLineStartboardText);
				}
				convertView.setVisibility(View.VISIBLE);
				break;

			case R.layout.edit_race_waypoint_list_item:
				if (convertView == null) {
					convertView = vi.inflate(R.layout.edit_race_waypoint_list_item, null);
					// holder is a field shared with populateMarkView, which reads it, so it must
					// be bound before that call.
					holder = new ViewHolder();
					holder.markName = (TextView) convertView.findViewById(R.id.mark_name);
					holder.markNumber = (TextView) convertView.findViewById(R.id.mark_number);
					holder.markBearing = (TextView) convertView.findViewById(R.id.mark_bearing);
					holder.markDistance = (TextView) convertView.findViewById(R.id.mark_distance);
					holder.roundingImage = (ImageView) convertView.findViewById(R.id.rounding_image);
					holder.draggerImage = (ImageView) convertView.findViewById(R.id.icon);
					holder.popupButton = (ImageView) convertView.findViewById(R.id.popup_menu_button);
					holder.popupButton.setTag("popupbutton");
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				populateMarkView(position, convertView);
				break;
		}
		return convertView;
	}

	private void populateMarkView(final int position, final View convertView) {
		// Example: position 4 reads marks.get(0) and, below, shows mark number 1.
		final AndroidMark mark = marks.get(position - ITEMS_BEFORE_MARKS);
		if (mark == null) {
			return;
		}
		holder.position = position;
		holder.markName.setText(mark.toString());
		holder.markNumber.setText(String.valueOf(position + 1 - ITEMS_BEFORE_MARKS));
		final Double bearing = mark.getBearing();
		// A bearing of -1 stands for unknown; anything else is shown with one decimal and a degree
		// sign.
		if (bearing.doubleValue() != -1) {
			final String bearingString = DistanceUtil.oneDForm.format(bearing);
			holder.markBearing.setText(bearingString + DistanceUtil.DEGREES_SYMBOL);
		} else {
			holder.markBearing.setText("unknown");
		}
		// A distance of -1 stands for unknown. A distance of 0 fails the metres test and is
		// formatted in nautical miles.
		final Double distance = mark.getDistance();
		// under one nautical mile the distance is shown in metres
		if (distance > 0 && distance < DistanceUtil.NAUT_MILE_IN_METER) {
			final String distanceString = DistanceUtil.oneDForm.format(distance);
			holder.markDistance.setText(distanceString + " metres");
		} else if (distance.doubleValue() != -1) {
			// Multiplying by NAUT_MILE (1 / 1852) turns metres into nautical miles, so 2500 m
			// becomes about 1.35 nm.
			final String distanceString = DistanceUtil.twoDForm.format(distance * DistanceUtil.NAUT_MILE);
			holder.markDistance.setText(distanceString + " nm");
		} else {
			holder.markDistance.setText("unknown");
		}
		// A rounding of "p" gives the number a port background and "s" a starboard one. Any other
		// value leaves the number's background as it was.
		if (mark.getRounding().equals("p")) {
			holder.markNumber.setBackgroundDrawable(portRoundingIcon);
		} else if (mark.getRounding().equals("s")) {
			holder.markNumber.setBackgroundDrawable(starboardRoundingIcon);
		}
		// Mark rows always hide the dragger and show the popup button, whatever a recycled view
		// had before.
		holder.draggerImage.setVisibility(View.GONE);
		holder.popupButton.setVisibility(View.VISIBLE);
		convertView.setBackgroundResource(R.drawable.btn_drawer_icon_bg_multistate);
		convertView.setVisibility(View.VISIBLE);
		convertView.setPadding(0, 0, 0, 0);
	}

	/**
	 * The count is always eight more than the number of marks, so an empty race still shows eight
	 * rows: both lines' headers and ends, the race-marks header and the add-marks row.
	 */
	@Override
	public int getCount() {
		// start line header and its two marks, a race marks header before the marks,
		// then an add marks row, a finish line header and its two marks after them
		return marks.size() + ITEMS_BEFORE_MARKS + 4;
	}

	/**
	 * position holds a row identifier set in getView: non-negative values count from the top of
	 * the list, negative ones from the bottom.
	 */
	public static class BaseViewHolder {
		public int position;
	}

	static class SingleMarkViewHolder extends BaseViewHolder {
		TextView markName1;
		ImageView roundingImage1;
		ImageView draggerImage;
		ImageView popupButton;
	}

	static class TitleViewHolder extends BaseViewHolder {
		TextView title;
		ImageView titleImage;
	}

	static class EmptyViewHolder extends BaseViewHolder {
		TextView message;
		ImageView popupButton;
	}
}
