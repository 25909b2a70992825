/*
 * Serves as a menu screen in which each button starts one activity (race list, waypoint editor,
 * preferences, first-run wizard, about dialog). The rate button instead opens the rating dialog
 * with the app's race preferences. onCreate records an analytics event, and onResume decides
 * whether the rate button appears.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zensaro.client.android.AppRater;
import com.zensaro.client.android.AppRaterManager;
import com.zensaro.client.android.R;
import com.zensaro.client.android.application.EditPreferences;
import com.zensaro.client.android.wizard.firstrun.FirstRunWizardActivity;

public class ToolsActivity extends ApplicationAwareActivity {
    private static final String TAG = "ToolsActivity";
    /**
     * Kept as a field because onResume, not onCreate, sets its visibility.
     */
    private Button buttonRating;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tools_activity);

        Button buttonSelectRaces = (Button) findViewById(R.id.button_tools_races);
        Button buttonWaypoints = (Button) findViewById(R.id.button_tools_waypoints);
        Button buttonWizard = (Button) findViewById(R.id.button_tools_wizard);
        Button buttonPreferences = (Button) findViewById(R.id.button_tools_setttings);
        Button buttonAboutScreen = (Button) findViewById(R.id.button_tools_about);
        buttonRating = (Button) findViewById(R.id.button_tools_rate);

        buttonSelectRaces.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started with startActivity rather than for a result, so the RESULT_OK that
                // SelectRaceActivity sets on edit or copy is not delivered back here.
                Intent j = new Intent(ToolsActivity.this, SelectRaceActivity.class);
                startActivity(j);
            }
        });

        buttonWaypoints.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent j = new Intent(ToolsActivity.this, EditWaypointsActivity.class);
                startActivity(j);
            }
        });

        buttonPreferences.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent j = new Intent(ToolsActivity.this, EditPreferences.class);
                startActivity(j);
            }
        });

        buttonWizard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent j = new Intent(ToolsActivity.this, FirstRunWizardActivity.class);
                startActivity(j);
            }
        });

        buttonAboutScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent j = new Intent(ToolsActivity.this, AboutScreenDialogActivity.class);
                startActivity(j);
            }
        });

        buttonRating.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppRater.showRateDialog(ToolsActivity.this, app.getRacePreferences());
            }
        });

        // Tagged on every onCreate, which includes recreation after a configuration change.
        app.getLocalyticsSession().tagEvent("Tools Activity Started");


    }

    protected void onResume() {
        super.onResume();
        // Checked on each resume so the button can appear once the rating rule allows it; this
        // code only ever makes it visible and never hides it again.
        if (AppRaterManager.showRatingIcon(app.getRacePreferences())) {
            buttonRating.setVisibility(View.VISIBLE);
        }
    }
}
