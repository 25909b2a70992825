/*
 * Subclasses lay out a view with the waypointSetName field, call setupAutocomplete and implement
 * gotoNextField. The adapter starts from the set names in the database. Picking the create-new
 * entry empties the field so a new name can be typed; any other pick moves the form on.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.zensaro.client.android.R;

import java.util.ArrayList;

/**
 * Base of the dialogs that create one waypoint: the set field, which autocompletes from the set
 * names already saved.
 */
public abstract class CreateWaypointDialogActivity extends ApplicationAwareActivity {

	/** The last entry of DbUtility.getUniqueSetNames: picking it clears the field for a new name. */
	private static final String CREATE_NEW_SET = "Create new set...";

	AutoCompleteTextView set;
	SetNameAdapter spinnerArrayAdapter;

	/**
	 * Call after setContentView: fills the set field's suggestions from the database. Picking a
	 * saved set moves on with gotoNextField.
	 */
	protected void setupAutocomplete() {
		set = (AutoCompleteTextView) findViewById(R.id.waypointSetName);
		spinnerArrayAdapter = new SetNameAdapter(this, app.getDB().getUniqueSetNames());
		set.setAdapter(spinnerArrayAdapter);
		set.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Compares the field's text, which the pick has just filled in, rather than the
				// position, so the entry is recognised wherever it sits in the filtered list.
				if (CREATE_NEW_SET.equals(set.getText().toString())) {
					set.setText("");
				} else {
					gotoNextField();
				}
			}
		});
	}

	/**
	 * Moves on from the set field once a set has been picked.
	 */
	protected abstract void gotoNextField();

	static class SetNameAdapter extends ArrayAdapter<String> {
		private final ArrayList<String> names;

		SetNameAdapter(Context context, ArrayList<String> names) {
			// The ArrayAdapter gets its own copy while names keeps the caller's list. addIfNew
			// must therefore add to both, so the duplicate check and the suggestions stay in step.
			super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(names));
			this.names = names;
		}

		/**
		 * Adds a set name just used, unless it is blank or already offered.
		 */
		void addIfNew(String name) {
			// Example: "  Bay  " is trimmed to "Bay" and added only once however often it is used;
			// an all-space name is never added.
			name = name.trim();
			if (name.length() > 0 && !names.contains(name)) {
				names.add(name);
				add(name);
			}
		}
	}
}
