package com.zensaro.client.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.zensaro.client.android.model.MapMark;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Map overlay item that carries its own marker drawable and, when given, the list of marks at its
 * point, which BalloonOverlayView lists in its popup. The marker is anchored at its centre, and
 * onTap shows the snippet as a short toast.
 */
public class TestOverlayItem extends OverlayItem {
	Drawable d;
	List<MapMark> list;
	String iconname;
	
	
	public TestOverlayItem(String aTitle, String aSnippet, GeoPoint geoPoint, Drawable drawable, List<MapMark> list) {
		super(aTitle, aSnippet, geoPoint);
     
        d = drawable;
        this.list = list;
	}
	
	/**
	 * This constructor leaves the mark list null, so getMatchingMarks returns null for items built
	 * this way.
	 */
	public TestOverlayItem(String aTitle, String aSnippet, final GeoPoint aGeoPoint, Drawable drawable) {
		super(aTitle, aSnippet, aGeoPoint);
        d = drawable;
	}
	
    /**
     * Returns this same object rather than a copy.
     */
    public OverlayItem getAsOverlayItem(){
        return this;
    }
    
    public void onTap(Context c){
            Toast.makeText(c, getSnippet(), Toast.LENGTH_SHORT).show();
    }
    
    public String getRubbish() {
    	return("this is a bunch of rubbish");
    }

    public List<MapMark> getMatchingMarks(){
    	return list;
    }

	@Override
    public Drawable getMarker(int stateBitset) { 
            return d;
    }
    
	@Override
    public OverlayItem.HotspotPlace getMarkerHotspot() { 
            return OverlayItem.HotspotPlace.CENTER; 
    }

}
