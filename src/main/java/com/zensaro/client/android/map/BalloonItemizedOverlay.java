/*
 * Keeps a single balloon view that is created on the first tap and reused afterwards. Each tap
 * removes it from the map, fills it with the new item and adds it back, anchored at the item's
 * point. The focussed index and item are stored so that the click listener, built only once,
 * always reports the item shown last.
 */
package com.zensaro.client.android.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Icon overlay that opens a balloon (BalloonOverlayView) over the item tapped, listing the item's
 * title and matching marks. A tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	private final MapView mapView;
	private BalloonOverlayView<TestOverlayItem> balloonView;
	private int focussedIndex;
	private Item focussedItem;

	public BalloonItemizedOverlay(MapView mapView, List<? extends Item> items,
			ItemizedIconOverlay.OnItemGestureListener<Item> onItemGestureListener, ResourceProxy resourceProxy) {
		// The items are copied into a new list, so later changes to the caller's list do not reach
		// the overlay.
		super(new ArrayList<Item>(items), onItemGestureListener, resourceProxy);
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon of the item at index is tapped.
	 */
	protected abstract boolean onBalloonTap(int index, Item item);

	/**
	 * Opens the balloon over the item. gesture is 0 for a single tap and 1 for a long press, which
	 * also centres the map on the item.
	 */
	public boolean onTap(int index, Item item, int gesture) {
		focussedIndex = index;
		focussedItem = item;
		if (balloonView == null) {
			// The balloon's bottom sits on the top edge of the centred marker.
			Drawable marker = item.getMarker(0);
			balloonView = new BalloonOverlayView<TestOverlayItem>(mapView.getContext(),
					marker == null ? 0 : marker.getIntrinsicHeight() / 2);
			balloonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(focussedIndex, focussedItem);
				}
			});
		} else {
			// Removed before being added again, since a view can have only one parent.
			mapView.removeView(balloonView);
		}
		balloonView.setData(item);
		// BOTTOM_CENTER puts the balloon's bottom middle at the item's geographic point.
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, 0));
		if (gesture == 1) {
			mapView.getController().animateTo(item.getPoint());
		}
		return true;
	}
}
