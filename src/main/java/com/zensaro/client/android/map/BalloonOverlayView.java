package com.zensaro.client.android.map;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.model.MapMark;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * Popup balloon view for map items: a header row with the item's title followed by one table row
 * for each matching mark, showing its number and rounding text. The constructor inflates the
 * balloon layout into an inner LinearLayout, wires the close image to hide that layout, and adds
 * it at wrap-content size. setData makes the balloon visible again and rebuilds the table from
 * scratch when given a TestOverlayItem; for any other OverlayItem it only makes the balloon
 * visible and leaves the old contents.
 */
public class BalloonOverlayView<Item extends TestOverlayItem> extends FrameLayout {
	private LinearLayout layout;
	private TextView title;
	private TextView icon;
	private TextView snippet;
	private TableLayout table;
	private LayoutInflater inflater;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {

		super(context);
		// Ten pixels on each side, no top padding, and the caller's bottom offset.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.balloon_overlay_with_table_layout, layout);
		
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		table = (TableLayout) v.findViewById(R.id.balloon_inner_layout);
		ImageView close = (ImageView)v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		   // Hides only the inner layout, not this frame; the next setData call makes it visible
		   // again.
		   layout.setVisibility(GONE);
		  }
		}); 
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param currentFocussedItem - The overlay item containing the relevant view data (title and matching marks). 
	 */
	public void setData(OverlayItem currentFocussedItem) {
		
		layout.setVisibility(VISIBLE);
		if (currentFocussedItem instanceof TestOverlayItem) {
			TestOverlayItem t = (TestOverlayItem)currentFocussedItem;
			
		    // Clears the rows from the previous item so they do not pile up across taps.
		    table.removeAllViews();
		   
		    // With a root given, inflate attaches the header to the table and returns the table
		    // itself, so the lookup below finds the title inside the new header.
		    View row = inflater.inflate(R.layout.balloon_overlay_table_row_header, table);
			title = (TextView) row.findViewById(R.id.balloon_item_title);
			title.setText(t.getTitle());
	
			// An empty mark list leaves only the header row.
			if (t.getMatchingMarks().size() > 0) {
				for (MapMark m : t.getMatchingMarks()) {
			    	// Inflated without a root, so the row is not attached until addView below, and
			    	// the layout params from its XML root are not applied.
			    	row = inflater.inflate(R.layout.balloon_overlay_table_row_insert, null);
					TextView icon = (TextView) row.findViewById(R.id.balloon_item_icon);
					icon.setText(m.markNumber);
					TextView rounding = (TextView) row.findViewById(R.id.balloon_item_snippet);
					rounding.setText(m.roundingResId);
					icon.setVisibility(View.VISIBLE);
					table.addView(row);
				}
			}
		}
	}
}
