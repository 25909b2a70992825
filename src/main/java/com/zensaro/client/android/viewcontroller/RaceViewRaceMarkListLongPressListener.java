/*
 * Turns a long-pressed row position into a leg number, using the row count and the race manager's
 * line flags, and sets it as the current leg. Returning true consumes the press; false lets it
 * pass on.
 */
package com.zensaro.client.android.viewcontroller;

import android.view.View;
import android.widget.AdapterView;

import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.application.RaceManagerApplication;

/**
 * Long press on a row of the race mode marks list: the start line, a mark or the finish line
 * becomes the current leg. Title rows and the rows of an unset line do nothing.
 */
public class RaceViewRaceMarkListLongPressListener implements AdapterView.OnItemLongClickListener {

	private final RaceManagerApplication app;

	public RaceViewRaceMarkListLongPressListener(RaceManagerApplication app) {
		this.app = app;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows as FullRaceArrayAdaptor lays them out: 0 start title, 1 start line (leg 0), 2 marks
		// title, then mark k at k + 2 (leg k), the finish title, and last the finish line, whose
		// leg follows the last mark's.
		RaceManager rm = app.getRaceManager();
		// E.g. three marks give 8 rows: marks at rows 3 to 5 are legs 1 to 3, the finish title at
		// row 6 is excluded, and the finish line at row 7 is leg 4.
		int count = parent.getCount();
		int leg;
		if (position == 1 && rm.isStartLineSet()) {
			leg = 0;
		} else if (position > 2 && position < count - 2) {
			leg = position - 2;
		} else if (position == count - 1 && rm.isFinishLineSet()) {
			leg = position - 3;
		} else {
			return false;
		}
		rm.setCurrentLeg(leg);
		return true;
	}
}
