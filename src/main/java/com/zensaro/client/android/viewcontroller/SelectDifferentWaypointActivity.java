/*
 * Builds a cursor list from WaypointFilterProvider, first with its query for an empty constraint,
 * then narrowed through the adapter's filter as the search text changes. A tap hands the row id
 * back through setResult and finishes, so only a caller that started this for a result sees the
 * choice. The cursor shown last is closed when the activity is destroyed.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zensaro.client.android.R;
import com.zensaro.client.android.adaptor.WaypointFilterProvider;
import com.zensaro.client.android.util.DbUtility;

/**
 * Lists the saved waypoints, filtered by the name typed in the search field. A tap returns
 * RESULT_OK with the waypoint's row id as MarkId and the LegId it was started with (-1 if none).
 */
public class SelectDifferentWaypointActivity extends ApplicationAwareActivity implements AdapterView.OnItemClickListener {

    protected TextView headerText;
    private SimpleCursorAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startline_waypoint_list_item);
        headerText = (TextView) findViewById(R.id.text_waypoints_header);

        WaypointFilterProvider filterProvider = new WaypointFilterProvider();
        filterProvider.setDB(app.getDB());
        // Flags 0 turns off automatic requery; the list changes only through the filter below.
        adapter = new SimpleCursorAdapter(this, R.layout.waypoint_list_item, filterProvider.runQuery(""),
                new String[]{DbUtility.KEY_WP_NAME, DbUtility.KEY_WP_SET, DbUtility.KEY_WP_LAT_HMS,
                        DbUtility.KEY_WP_LONG_HMS},
                new int[]{R.id.name, R.id.set, R.id.text1, R.id.text2}, 0);
        adapter.setFilterQueryProvider(filterProvider);

        ListView list = (ListView) findViewById(R.id.myListView);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.text_waypoint_list_no_waypoints_blurb));
        list.setOnItemClickListener(this);

        ((EditText) findViewById(R.id.edit_view_header_search)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The filter runs the provider's query on a worker thread, then swaps in the new
                // cursor on the main thread and closes the old one.
                adapter.getFilter().filter(s);
            }
        });
    }

    public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowId) {
        Intent i = new Intent();
        // The id is the cursor row id, stored as a long extra; LegId is echoed from the starting
        // intent as an int.
        i.putExtra("MarkId", rowId);
        i.putExtra("LegId", getIntent().getIntExtra("LegId", -1));
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.changeCursor(null);
    }
}
