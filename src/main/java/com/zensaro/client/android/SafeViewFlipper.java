/*
 * Only the detach callback is wrapped. When the exception is caught, flipping is stopped by hand
 * so the auto-flip does not carry on after the view has left the window.
 */
package com.zensaro.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives the IllegalArgumentException some Android versions throw from
 * onDetachedFromWindow (a receiver not registered) when the window goes away.
 */
public class SafeViewFlipper extends ViewFlipper {

	public SafeViewFlipper(Context context) {
		super(context);
	}

	public SafeViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			Log.w("SafeViewFlipper", "onDetachedFromWindow failed, flipping stopped", e);
			stopFlipping();
		}
	}
}
