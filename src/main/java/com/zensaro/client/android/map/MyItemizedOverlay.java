package com.zensaro.client.android.map;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Map overlay of TestOverlayItem markers that gets its balloon handling from
 * BalloonItemizedOverlay, passing every constructor argument straight through. It reports balloon
 * taps as handled without doing anything else, and never snaps to an item.
 */
public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private static final String TAG = "MyItemizedOverlay";
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context c;


	
	public MyItemizedOverlay(	MapView mapView,
			 					ArrayList<TestOverlayItem> items,
			 					ItemizedIconOverlay.OnItemGestureListener mOnItemGestureListener,
			 					ResourceProxy mResourceProxy) {
		super(mapView, items, mOnItemGestureListener, mResourceProxy);
		c = mapView.getContext();
		
	}
	


	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// Returning true marks the tap as consumed, so nothing else reacts to it.
		return true;
	}


	@Override
	public boolean onSnapToItem(int pX, int pY, Point pSnapPoint, IMapView pMapView) {
		// Returning false tells the map that no item was snapped to, and pSnapPoint is left
		// unchanged.
		return false;
	}

}
