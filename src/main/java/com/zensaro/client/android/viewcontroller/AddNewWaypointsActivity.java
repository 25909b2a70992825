/*
 * Lists the ways of adding waypoints and starts the screen for the chosen one. onCreate pairs each
 * option title with its description from two string arrays, and onItemClick maps the tapped
 * position to a screen started for a result. onActivityResult handles two returns. A cancel from
 * the location settings screen opens the GPS waypoint dialog when a location provider is now
 * allowed. A picked file has its path passed to the import dialog. onResume asks the app to
 * requery the waypoint count.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.h3r3t1c.filechooser.FileChooser;
import com.zensaro.client.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AddNewWaypointsActivity extends ApplicationAwareActivity implements
        AdapterView.OnItemClickListener {

    /**
     * This request code is shared by the web search, manual entry and file chooser screens, and
     * onActivityResult treats any RESULT_OK return under it as carrying a file URI.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    /**
     * List positions, which must match the order of entries in R.array.add_waypoint_options.
     */
    private static final int SEARCH_ONLINE = 0;
    private static final int ENTER_MANUAL = 1;
    private static final int CURRENT_POSITION = 2;
    private static final int FROM_FILE = 3;
    private static final String TAG = "AddNewWaypointsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_new_waypoints_activity);
        String[] addWayPointOptions = getResources().getStringArray(R.array.add_waypoint_options);
        String[] addWayPointDescriptions = getResources().getStringArray(R.array.add_waypoint_options_descriptions);

        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Items are built only when both arrays have the same length; otherwise the list stays
        // empty.
        if (addWayPointOptions.length == addWayPointDescriptions.length) {
            for (int i = 0; i < addWayPointDescriptions.length; i++) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("text1", addWayPointOptions[i]);
                item.put("text2", addWayPointDescriptions[i]);
                list.add(item);
            }

        }

        ListView listview = (ListView) findViewById(R.id.listview_add_new_waypoints_options);
        // The keys text1 and text2 map each item's two strings onto the R.id.text1 and R.id.text2
        // views of the row layout.
        SimpleAdapter simpleAdaptor = new SimpleAdapter(this, list, R.layout.list_item_two_views, new String[]{"text1", "text2"},
                new int[]{R.id.text1, R.id.text2});
        listview.setAdapter(simpleAdaptor);
        listview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case SEARCH_ONLINE:
                startActivityForResult(new Intent(this, CreateWaypointFromWebApiActivity.class),
                        PICKFILE_RESULT_CODE);
                break;
            case FROM_FILE:
                startActivityForResult(new Intent(this, FileChooser.class), PICKFILE_RESULT_CODE);
                break;
            case ENTER_MANUAL:
                startActivityForResult(new Intent(this, CreateWaypointManuallyDialogActivity.class),
                        PICKFILE_RESULT_CODE);
                break;
            case CURRENT_POSITION:
                // The GPS dialog opens only when GPS is enabled; otherwise buildAlertMessageNoGps
                // is called instead.
                if(app.getGpsStatusInfo().isGpsLocationEnabled()) {
                	startActivityForResult(new Intent(this, CreateWaypointFromGpsDialogActivity.class),
                			CURRENT_POSITION);
                } else {
                	buildAlertMessageNoGps();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request code 1000 is the one onActivityResult checks when the user comes back from the
     * location settings.
     */
    @Override
	protected void launchGpsOptions() {
		//start gps preferences for result to determine if user successfully enabled
		//gps settings
		startActivityForResult(app.getGpsStatusInfo().getLocationPreferencesIntent(), 1000);
		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//gps
		if(requestCode == 1000 && resultCode == RESULT_CANCELED) {
			// Only a cancel result is handled, and it does not say whether location was switched
			// on, so the allowed providers are read from secure settings.
			String provider = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// Only a non-empty provider list reopens the GPS dialog.
			if(provider != null && provider.length() > 0) {
				Log.v(TAG, " Location providers: "+provider);
				//gps enabled start gps dialog
				startActivityForResult(new Intent(this, CreateWaypointFromGpsDialogActivity.class),
                		CURRENT_POSITION);
			}
		}
		
		if (requestCode == PICKFILE_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                // Here data is expected to carry a URI whose path is shown, then imported into a
                // set named after the file.
                String FilePath = data.getData().getPath();
                Toast.makeText(this, "File is: " + FilePath, Toast.LENGTH_LONG).show();
                // SetName is the file name with its last extension removed by the regex: a path
                // ending in marks.gpx gives marks, a.b.gpx gives a.b, and a name with no dot is
                // kept whole.
                startActivity(new Intent(this, CreateWaypointFromFileImportDialogActivity.class)
                        .putExtra("FileClicked", FilePath)
                        .putExtra("SetName", data.getData().getLastPathSegment().replaceFirst("\\.[^.]*$", "")));
            }
        }
    }

    @Override
    public void onResume() {
        // Requerying on every resume, including the return from each screen started here, keeps
        // the count current.
        super.onResume();
        // requery waypoint count
        app.requeryWaypointCount();
    }

}
