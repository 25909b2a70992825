package com.zensaro.client.android.map;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Lets ZoomButtonsController run as it is: Robolectric's own shadow skips its constructor, so the
 * osmdroid MapView's zoom calls fail on a controller without zoom controls.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
}
