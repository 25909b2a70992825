/*
 * Shares map state with subclasses: the map view, its controller, a resource proxy for the
 * overlays, the app's private preferences and the location and path overlays. The calls depend on
 * order. onCreate here makes the proxy and the preferences, and the subclass's onCreate must then
 * assign mOsmv and mLocationOverlay. onPostCreate configures the map, and onResume and onPause
 * switch location updates on and off.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Scroller;

import com.zensaro.client.android.R;
import com.zensaro.client.android.map.ResourceProxyImpl;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Base of the map screens. The subclass finds mOsmv in its layout and builds the overlays in its
 * onCreate; this keeps the zoom level under prefs_zoomlevel when paused, for the subclass to read
 * back, and shows the own position while resumed. No tiles are fetched, so the overlays are drawn
 * on the empty map background.
 */
public class OpenStreetMapActivity extends ApplicationAwareActivity {

	protected MapView mOsmv;
	protected IMapController mc;
	protected ResourceProxy mResourceProxy;
	protected SharedPreferences mPrefs;
	protected MyLocationOverlay mLocationOverlay;
	protected PathOverlay raceOverlay;
	protected PathOverlay startLineOverlay;
	protected PathOverlay finishLineOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mPrefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mOsmv.setUseDataConnection(false);
		// The map keeps its top left corner when its size changes, so a point centred in onCreate,
		// before the map had a size, would end up in the corner: the centre is kept instead, also
		// for a move still under way.
		mOsmv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Half the size change: a width growing from 0 to 1080 gives dx = -540, scrolling
				// left by half so the point at the old centre is centred again; an odd change
				// loses half a pixel to integer division.
				int dx = ((oldRight - oldLeft) - (right - left)) / 2;
				int dy = ((oldBottom - oldTop) - (bottom - top)) / 2;
				Scroller scroller = mOsmv.getScroller();
				scroller.setFinalX(scroller.getFinalX() + dx);
				scroller.setFinalY(scroller.getFinalY() + dy);
				v.scrollBy(dx, dy);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocationOverlay.enableMyLocation();
	}

	@Override
	public void onPause() {
		// commit writes synchronously, so the zoom is stored before the next screen reads it.
		mPrefs.edit().putInt(getString(R.string.prefs_zoomlevel), mOsmv.getZoomLevel()).commit();
		// Paired with onResume, so location updates run only while the screen is resumed.
		mLocationOverlay.disableMyLocation();
		super.onPause();
	}
}
