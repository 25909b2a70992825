/*
 * Reuses the inherited waypoint-selection screen and, once the parent's onCreate has built the
 * views, only swaps its header text.
 */
package com.zensaro.client.android.viewcontroller;

import android.os.Bundle;
import android.widget.AdapterView;

import com.zensaro.client.android.R;

public class SelectStartLineWaypointsActivity extends SelectDifferentWaypointActivity implements AdapterView.OnItemClickListener {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerText.setText(R.string.text_startline_waypoints_header);
    }
}
