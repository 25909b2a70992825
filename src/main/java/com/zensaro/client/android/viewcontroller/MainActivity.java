/*
 * Wires the three launcher buttons to one click handler that opens race mode, the race editor or
 * the tools screen. The first-run flag is checked on every create, so the wizard opens on top of
 * this screen until the race preferences mark the first run completed.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensaro.client.android.R;
import com.zensaro.client.android.wizard.firstrun.FirstRunWizardActivity;

/**
 * Launcher screen: start racing, edit the current race, tools. On a first run it opens the wizard.
 */
public class MainActivity extends ApplicationAwareActivity implements View.OnClickListener {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        findViewById(R.id.button_start_racing).setOnClickListener(this);
        findViewById(R.id.button_main_edit_race).setOnClickListener(this);
        findViewById(R.id.menu_item_tools).setOnClickListener(this);
        if (!app.getRacePreferences().isFirstRunCompleted()) {
            startActivity(new Intent(this, FirstRunWizardActivity.class));
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_start_racing:
                startActivity(new Intent(this, RaceViewActivity.class));
                break;
            case R.id.button_main_edit_race:
                startActivity(new Intent(this, EditRaceTabbedActivity.class));
                break;
            // Any other view, the tools button included, opens the tools screen.
            default:
                startActivity(new Intent(this, ToolsActivity.class));
        }
    }
}
