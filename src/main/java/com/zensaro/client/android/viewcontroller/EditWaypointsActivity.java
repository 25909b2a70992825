/*
 * Keeps a cursor list of waypoints in step with the database and two filters. Every trigger goes
 * through refresh(), which builds the constraint string, runs the query through
 * WaypointFilterProvider and swaps in the new cursor; the triggers are resuming, a search text
 * change, a spinner change and a delete. The adapter starts with no cursor, so nothing is listed
 * before the first onResume. The adapter owns the cursor: each swap closes the old one, and
 * onDestroy closes the last.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.WaypointFilterProvider;
import com.zensaro.client.android.util.DbUtility;

/**
 * The saved waypoints with name, set and position. The search row filters them by name and by
 * distance from the current location; a long press deletes one; the menu opens "add waypoints".
 */
public class EditWaypointsActivity extends ApplicationAwareActivity {

    /** Nautical miles, in the order of R.array.waypoint_filter_distances; 0 is no distance filter. */
    private static final int[] FILTER_DISTANCES = {0, 5, 10, 50, 100, 1000};
    /**
     * Item id of the only context menu entry; onContextItemSelected matches on it, so a new entry
     * needs another value.
     */
    private static final int MENU_DELETE = 1;

    private SimpleCursorAdapter adapter;
    /**
     * Toggled by the search button; hiding it also clears both filters.
     */
    private View filterRow;
    private EditText searchText;
    private Spinner searchDistance;
    /**
     * Also the list's empty view; refresh switches its text between the no-waypoints blurb and the
     * filtered blurb.
     */
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);

        filterRow = findViewById(R.id.tablerow_waypoints_filtertext);
        searchText = (EditText) findViewById(R.id.edit_view_header_search);
        searchDistance = (Spinner) findViewById(R.id.searchDistance);
        emptyText = (TextView) findViewById(R.id.text_waypoint_list_no_waypoints_blurb);

        WaypointFilterProvider filterProvider = new WaypointFilterProvider();
        // The provider must have the database before refresh first queries through the adapter.
        filterProvider.setDB(app.getDB());
        // The cursor comes from refresh() in onResume.
        adapter = new SimpleCursorAdapter(this, R.layout.waypoint_list_item, null,
                new String[]{DbUtility.KEY_WP_NAME, DbUtility.KEY_WP_SET, DbUtility.KEY_WP_LAT_HMS,
                        DbUtility.KEY_WP_LONG_HMS},
                new int[]{R.id.name, R.id.set, R.id.text1, R.id.text2});
        // With a provider set, the adapter's runQueryOnBackgroundThread in refresh hands the
        // constraint to it.
        adapter.setFilterQueryProvider(filterProvider);

        ListView list = (ListView) findViewById(R.id.myListView);
        list.setAdapter(adapter);
        list.setEmptyView(emptyText);
        // Long presses on rows then open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        findViewById(R.id.button_waypoints_search).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (filterRow.getVisibility() == View.VISIBLE) {
                    // Hiding the search row drops its filter; the text change refreshes the list.
                    filterRow.setVisibility(View.GONE);
                    // The spinner is reset first so that the refresh fired by clearing the text
                    // already queries without a distance.
                    searchDistance.setSelection(0);
                    searchText.setText("");
                } else {
                    filterRow.setVisibility(View.VISIBLE);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Requeries on every edit, synchronously on the main thread.
                refresh();
            }
        });

        searchDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Distance changes need the current location, so they go through refresh rather
                // than the adapter's own filter.
                refresh();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Queries again through the filter provider, as "name" or, with a distance chosen,
     * "name::latitude::longitude::distance" from the current location (the one place offered by
     * R.array.waypoint_filter_locations).
     */
    private void refresh() {
        String constraint = searchText.getText().toString();
        // Position 0 gives 0 and no distance part; position 2 gives 10.
        int distance = FILTER_DISTANCES[searchDistance.getSelectedItemPosition()];
        if (distance > 0) {
            Location here = app.getRaceLocationManager().getAnyLocation();
            if (here == null) {
                // The query then runs on the name alone, with no distance part.
                Toast.makeText(this, R.string.unable_to_determine_your_location, Toast.LENGTH_SHORT).show();
            } else {
                // E.g. name Buoy, distance 10 and a fix at 50.0, -1.0 give Buoy::50.0::-1.0::10.
                constraint += "::" + here.getLatitude() + "::" + here.getLongitude() + "::" + distance;
            }
        }
        // A distance part alone makes the constraint non-empty, so a distance filter without text
        // also counts as filtered.
        emptyText.setText(constraint.length() > 0 ? R.string.text_waypoint_list_filtered_waypoints_blurb
                : R.string.text_waypoint_list_no_waypoints_blurb);
        // The provider runs here on the calling main thread despite the method's name;
        // changeCursor then closes the cursor it replaces.
        adapter.changeCursor(adapter.runQueryOnBackgroundThread(constraint));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also shows what the screens opened from here have added.
        refresh();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.button_text__delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // The menu info's id is the cursor row id the adapter took from the database; the
            // app's waypoint count is updated before the list is requeried.
            app.getDB().deleteWaypoint(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
            app.requeryWaypointCount();
            refresh();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.layout.waypoints_bottom_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_create_new_waypoint) {
            startActivity(new Intent(this, AddNewWaypointsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor, as changeCursor closes the one it replaces.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
