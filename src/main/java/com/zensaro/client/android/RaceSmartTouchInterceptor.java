/*
 * Adds nothing to TouchListView except the layout constructor, so the race editor's layout can
 * name its own list class.
 */
package com.zensaro.client.android;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The race editor's drag-and-drop course list: a TouchListView, whose DropListener its drops go to.
 */
public class RaceSmartTouchInterceptor extends TouchListView {

    public RaceSmartTouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
