/*
 * Shows the saved races in a list and lets the user create, open, copy, share or delete them.
 * onCreate wires the create button, the loading spinner and the list adapter, and onResume starts
 * the spinner and runs a background task that persists the current race and reloads the adapter.
 * Tapping a row opens a popup toolbar for that row's race UUID. Each toolbar choice ends by
 * reloading the adapter and calling notifyDataSetChanged so the list redraws. Opening or copying a
 * race makes it the race manager's current race, then closes this screen with RESULT_OK.
 */
package com.zensaro.client.android.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.SelectRaceArrayAdaptor;
import com.zensaro.client.android.service.RaceSharingService;
import com.zensaro.client.android.view.RaceListPopupToolbar;
import com.zensaro.client.android.viewcallback.StringBasedCallback;

import java.util.TimerTask;

public class SelectRaceActivity extends ApplicationAwareActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "SelectRaceActivity";
    private Button createRace;
    ImageView spinnerImage;
    AnimationDrawable spinnerAnimation;
    private ListView raceList;
    private SelectRaceArrayAdaptor selectRaceArrayAdapter;
    private TextView noRaceBlurb;
    View rotatingImage;

    /**
     * Must run before onResume, which uses the spinnerAnimation and the adapter created here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_race_activity);
        createRace = (Button) findViewById(R.id.button_create_new_race);
        createRace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The race is created before the adapter is reloaded and notified, and only after
                // that is the edit screen started.
                app.getRaceManager().createNewRace();
                selectRaceArrayAdapter.refresh();
                selectRaceArrayAdapter.notifyDataSetChanged();
                Intent j = new Intent(SelectRaceActivity.this, EditRaceTabbedActivity.class);
                startActivity(j);
            }
        });

        // rotatingImage and spinnerImage both refer to the same rotating_loader_image view.
        rotatingImage = findViewById(R.id.rotating_loader_image);
        spinnerImage = (ImageView) findViewById(R.id.rotating_loader_image);
        // The drawable is read back from the background and cast, which only holds while
        // R.anim.rotating_loader is a frame animation.
        spinnerImage.setBackgroundResource(R.anim.rotating_loader);
        spinnerAnimation = (AnimationDrawable) spinnerImage.getBackground();


        raceList = (ListView) findViewById(R.id.listview_select_race);
        // While the adapter has no rows, the ListView hides itself and shows the location_spinner
        // table instead.
        raceList.setEmptyView((TableLayout) findViewById(R.id.location_spinner));
        selectRaceArrayAdapter = new SelectRaceArrayAdaptor(this, R.layout.select_race_list_item, app);
        raceList.setAdapter(selectRaceArrayAdapter);
        raceList.setOnItemClickListener(this);
    }

    /**
     * A fresh task is built on each call because an AsyncTask instance can execute only once.
     */
    public AsyncTask<Void, Void, Boolean> raceListUpdateTask() {

        return new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                Crashlytics.log("calling selectRaceArrayAdapter.refresh() from within AsyncTask");
                // The current race is persisted (argument true) and the adapter reloaded off the
                // UI thread; the Boolean result is always null and onPostExecute ignores it.
                app.getRaceManager().persistRace(true);
                selectRaceArrayAdapter.refresh();
                return null;
            }

            protected void onPostExecute(Boolean result) {
                // Runs on the UI thread once the background reload has finished, so the ListView
                // is told about the new data only after it exists.
                selectRaceArrayAdapter.notifyDataSetChanged();
            }

        };
    }


    /**
     * Only rows containing a view tagged "popupbutton" whose id is popup_menu_button react; the
     * row position is turned into a race UUID through the adapter, and any other click does
     * nothing.
     */
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowId) {
        View popupButton = v.findViewWithTag("popupbutton");

        if (popupButton != null) {
            switch (popupButton.getId()) {
                case R.id.popup_menu_button:
                    showPopupMenu(popupButton, selectRaceArrayAdapter.getUUID(position));
                    break;
                default:
            }
        }
    }

    public void onResume() {
        super.onResume();
        // The spinner is started 100 ms after resume, on the UI thread, rather than directly
        // here, since a frame animation may not run if started before its view is attached.
        new Handler().postDelayed(new AnimationTimer(spinnerAnimation), 100);
        // The list is reloaded on every resume, for example after returning from the edit screen.
        raceListUpdateTask().execute();
    }

    /**
     * The toolbar hands back the tapped item's id with the UUID it was built with; the callback
     * acts on that race and then reloads the list.
     */
    public void showPopupMenu(final View v, final String uuid) {
        final RaceListPopupToolbar toolbar = new RaceListPopupToolbar(v, uuid, new StringBasedCallback() {
            public void callback(String uuid, int viewId) {
                switch (viewId) {
                    case R.id.edit: {
                        // The chosen race is passed on through the race manager; the result intent
                        // itself carries no data, only RESULT_OK.
                        app.getRaceManager().setRace(app.getDB().fetchRace(uuid));
                        Intent resultIntent = new Intent();
                        SelectRaceActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        SelectRaceActivity.this.finish();
                        break;
                    }
                    case R.id.copy: {
                        // The copy is named using two string resources as prefix and suffix, and
                        // becomes the current race before the screen closes.
                        app.getRaceManager().setRace(app.getRaceManager().copyToNewRace(uuid,
                                getString(R.string.race_copy_name_prefix),
                                getString(R.string.race_copy_name_suffix)));
                        Intent resultIntent = new Intent();
                        SelectRaceActivity.this.setResult(Activity.RESULT_OK, resultIntent);
                        SelectRaceActivity.this.finish();
                        break;
                    }
                    case R.id.share: {


                        Toast.makeText(SelectRaceActivity.this, R.string.starting_race_sharing, Toast.LENGTH_LONG).show();
                        Intent shareIntent = new Intent(SelectRaceActivity.this, RaceSharingService.class);
                        // The sender address is copied from the intent that started this screen;
                        // getStringExtra yields null when that intent has none.
                        shareIntent.putExtra("SENDER_ADDRESS", getIntent().getStringExtra("SENDER_ADDRESS"));
                        shareIntent.putExtra("RACE_UUID", uuid);
                        shareIntent.putExtra("SERVICE_TASK", "UPLOAD_SHARED_RACE");
                        // The upload is handed to RaceSharingService with the race UUID and the
                        // SERVICE_TASK extra, and this screen stays open.
                        startService(shareIntent);
                        break;
                    }
                    case R.id.delete:
                        // Delete only opens the confirmation dialog; the race is removed only
                        // after the user presses Yes.
                        showRaceDeleteConfimation(uuid);
                        break;
                    case R.id.stats: {

                        Log.d(TAG, "Callback is with uuid: " + uuid);
                        break;
                    }
                    default: {
                    }
                }
                // Runs after every choice, including edit and copy, where finish has already been
                // requested.
                selectRaceArrayAdapter.refresh();
                selectRaceArrayAdapter.notifyDataSetChanged();
            }
        });
        toolbar.showPopupMenuAction();

    }

    /**
     * setCancelable(false) keeps the back key from dismissing the dialog, so the user must answer
     * Yes or No.
     */
    private void showRaceDeleteConfimation(final String uuid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete this race?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Only a true result from deleteRace reloads the list; on false the list
                        // is left as it was.
                        if (app.getDB().deleteRace(uuid)) {
                            Toast.makeText(app.getContext(), "Race deleted", Toast.LENGTH_LONG).show();
                            selectRaceArrayAdapter.refresh();
                            selectRaceArrayAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(app.getContext(), "Delete failed", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Starts the given animation on the thread it is posted to, then cancels itself so the task
     * runs at most once.
     */
    private static class AnimationTimer extends TimerTask {
        /**
         * Being static, the task holds only the drawable and no reference to the activity.
         */
        AnimationDrawable animation;

        public AnimationTimer(AnimationDrawable animation) {
            this.animation = animation;
        }

        /**
         * TimerTask is a Runnable, which is what lets onResume post it to a Handler instead of
         * scheduling it on a Timer.
         */
        public void run() {
            animation.start();
            this.cancel();
        }
    }


}
