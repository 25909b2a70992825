/*
 * onCreate builds the race tab from the current race of the RaceManagerApplication, with the
 * course list using EditRaceArrayAdaptor for its rows and EditRaceDropListener for drags. A tap on
 * a row opens either a waypoint picker or a popup menu. Each choice then runs through one or more
 * dialog activities chained with startActivityForResult, and onActivityResult applies the final
 * answer to the race manager. It then calls update, which redraws the list and persists the race.
 * The race is also persisted on every pause and before racing starts.
 */
package com.zensaro.client.android.viewcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zensaro.client.android.R;
import com.zensaro.client.android.RaceSmartTouchInterceptor;
import com.zensaro.client.android.adaptor.EditRaceArrayAdaptor;
import com.zensaro.client.android.application.RaceManager;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.fragment.EditRaceMarksFragment;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.util.MarkNumberResolver;
import com.zensaro.client.android.viewcallback.IntBasedCallback;
import com.zensaro.client.android.viewlistener.EditRaceDropListener;

import java.text.DateFormat;

/**
 * Edits the current race. The race tab holds its name, start date and time and one list of the
 * start line ends, the course marks and the finish line ends; the marks tab hosts
 * EditRaceMarksFragment. Every change is persisted through the race manager.
 */
public class EditRaceTabbedActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
        EditRaceDropListener.updateCallBack {

    /**
     * Request codes for the dialog chain. onActivityResult dispatches on them, so each must stay
     * distinct.
     */
    private static final int ADD_WAYPOINT_RETURN_CODE = 1100;
    private static final int ADD_ROUNDING_RETURN_CODE = 1101;
    private static final int WHICH_EDIT_RETURN_CODE = 1102;
    private static final int EDIT_ROUNDING_RETURN_CODE = 1103;
    private static final int EDIT_LINE_ROUNDING_RETURN_CODE = 1104;
    private static final int EDIT_WAYPOINT_RETURN_CODE = 1105;
    private static final int DATE_TIME_RETURN_CODE = 1106;

    /**
     * Static formats are created once at class load, using the default locale at that moment.
     */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    private RaceManagerApplication app;
    private TextView raceDate;
    private TextView raceTime;
    private RaceSmartTouchInterceptor courseList;
    private EditRaceArrayAdaptor adaptor;
    private EditRaceDropListener dropListener;
    private ViewFlipper flipper;
    // The line rounding dialog does not hand the leg back, so the edited row is kept here.
    private int editLeg;
    /**
     * Adapter position of the row the edit came from; used together with editLeg when a line end
     * changes side.
     */
    private int editPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (RaceManagerApplication) getApplication();
        setContentView(R.layout.edit_race_activity);

        EditText raceName = (EditText) findViewById(R.id.text_edit_race_name);
        raceName.setText(app.getRaceManager().getCurrentRace().getName());
        raceName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Each keystroke sets the name on the race object straight away; it is stored with
                // the next persistRace.
                app.getRaceManager().getCurrentRace().setName(s.toString());
            }
        });
        raceDate = (TextView) findViewById(R.id.text_edit_race_date);
        raceTime = (TextView) findViewById(R.id.text_edit_race_time);
        findViewById(R.id.button_edit_race_edit_time).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No case handles this request code specially. An OK result falls to the default
                // branch and reaches update, and onResume shows the start time again in any case.
                startActivityForResult(new Intent(EditRaceTabbedActivity.this, EditRacePopupDateTimeDialogActivity.class),
                        DATE_TIME_RETURN_CODE);
            }
        });

        adaptor = new EditRaceArrayAdaptor(this, R.layout.edit_race_waypoint_list_item,
                app.getRaceManager().getCurrentRace().getMarkList(), null, app);
        dropListener = new EditRaceDropListener(app, this);
        courseList = (RaceSmartTouchInterceptor) findViewById(R.id.listview_edit_race_start_waypoints);
        courseList.setAdapter(adaptor);
        courseList.setOnItemClickListener(this);
        // With the drop listener set, rows can be dragged by their grabber or by a long press;
        // without it TouchListView starts no drag.
        courseList.setDropListener(dropListener);

        flipper = (ViewFlipper) findViewById(R.id.race_flipper);
        ((RadioGroup) findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio2) {
                    // The fragment adds its views to the tab itself and reads the marks when added,
                    // so a fresh one is put in each time the tab opens.
                    ((ViewGroup) findViewById(R.id.EditRaceMarksFragment)).removeAllViews();
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.EditRaceMarksFragment, new EditRaceMarksFragment()).commit();
                    // Child 1 of the flipper is the marks tab and child 0 is the race tab.
                    flipper.setDisplayedChild(1);
                } else {
                    // Refreshes the rows on the way back to the race tab, so they show the current
                    // race.
                    adaptor.notifyDataSetChanged();
                    flipper.setDisplayedChild(0);
                }
            }
        });

        findViewById(R.id.button_start_racing).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Persists first, so the edits are stored before the race view opens.
                app.getRaceManager().persistRace();
                startActivity(new Intent(EditRaceTabbedActivity.this, RaceViewActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStartTime();
        adaptor.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause also happens when a dialog activity opens or the user leaves, and the name
        // watcher changes the race only in memory, so saving here keeps storage current.
        app.getRaceManager().persistRace();
    }

    private void showStartTime() {
        raceDate.setText(dateFormat.format(app.getRaceManager().getCurrentRace().getStartTime().getTime()));
        raceTime.setText(timeFormat.format(app.getRaceManager().getCurrentRace().getStartTime().getTime()));
    }

    /**
     * Rows carry a view tagged "popupbutton": the popup menu button of a set line end or mark, or
     * the arrow of an unset line end or of the add marks row.
     */
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long rowId) {
        View button = v.findViewWithTag("popupbutton");
        // Turns the list position into a leg number. Line ends map to the LEG_NUMBER_IS_
        // constants, which onActivityResult tells apart from course marks by their negative value.
        int leg = MarkNumberResolver.resolveActualMarkNumber(app.getRaceManager().getCurrentRace(), position);
        if (button == null) {
            // Rows without the tagged view ignore taps.
            return;
        }
        switch (button.getId()) {
            case R.id.popup_menu_button:
                showPopupMenu(button, leg, position);
                break;
            case R.id.right_pointing_arrow_button:
                pickWaypoint(leg, ADD_WAYPOINT_RETURN_CODE);
                break;
            default:
        }
    }

    private void pickWaypoint(int leg, int requestCode) {
        boolean startLine = leg == MarkNumberResolver.LEG_NUMBER_IS_PORT_START
                || leg == MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START;
        // Start line ends use their own picker; finish ends and course marks share the other one.
        Intent i = new Intent(this, startLine ? SelectStartLineWaypointsActivity.class : SelectDifferentWaypointActivity.class);
        // onActivityResult reads LegId back from the result to know which row the pick was for.
        i.putExtra("LegId", leg);
        startActivityForResult(i, requestCode);
    }

    private void showPopupMenu(View anchor, final int leg, final int position) {
        new EditRaceMarksPopupToolbar(anchor, leg, new IntBasedCallback() {
            public void callback(int legNumber, int viewId) {
                switch (viewId) {
                    case R.id.edit: {
                        // The leg and row position are saved here because the line rounding dialog
                        // returns neither.
                        editLeg = legNumber;
                        editPosition = position;
                        Intent i = new Intent(EditRaceTabbedActivity.this, EditRacePopupWhichEditDialogActivity.class);
                        i.putExtra("LegId", legNumber);
                        startActivityForResult(i, WHICH_EDIT_RETURN_CODE);
                        break;
                    }
                    case R.id.move: {
                        // Shows the row's grabber; the list drags a row held by it.
                        View row = courseList.getChildAt(position - courseList.getFirstVisiblePosition());
                        // Looked up among the visible children; the row is on screen, since its
                        // own menu button was just tapped.
                        row.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.popup_menu_button).setVisibility(View.GONE);
                        break;
                    }
                    case R.id.delete:
                        deleteMark(legNumber);
                        // Deleting needs no dialog, so the list is refreshed and the race saved at
                        // once.
                        update();
                        break;
                    default:
                }
            }
        }).showPopupMenuAction();
    }

    /**
     * Line ends are cleared on the race itself; course marks are removed through the race manager
     * by leg.
     */
    private void deleteMark(int leg) {
        AndroidRace race = app.getRaceManager().getCurrentRace();
        switch (leg) {
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                race.setStartLinePort(null);
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                race.setStartLineStarboard(null);
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                race.setFinishLinePort(null);
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                race.setFinishLineStarboard(null);
                break;
            default:
                app.getRaceManager().removeMark(leg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog ends the chain with no change. From here on, data is used without a
        // null check.
        if (resultCode != RESULT_OK) {
            return;
        }
        RaceManager raceManager = app.getRaceManager();
        // A missing leg or mark id reads as -1, and a missing rounding as null.
        int leg = data.getIntExtra("LegId", -1);
        long markId = data.getLongExtra("MarkId", -1);
        String rounding = data.getStringExtra("ROUNDING");
        switch (requestCode) {
            case ADD_WAYPOINT_RETURN_CODE:
                // A line end is implied by its row; a course mark asks for its rounding.
                switch (leg) {
                    case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                        // "pl" marks the port end and "sl" the starboard end, the same codes the
                        // line rounding dialog returns.
                        raceManager.addStartMark(markId, "pl");
                        break;
                    case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                        raceManager.addStartMark(markId, "sl");
                        break;
                    case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                        raceManager.addFinishMark(markId, "pl");
                        break;
                    case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                        raceManager.addFinishMark(markId, "sl");
                        break;
                    default: {
                        Intent i = new Intent(this, EditRacePopupRoundingDialogActivity.class);
                        i.putExtra("MarkId", markId);
                        startActivityForResult(i, ADD_ROUNDING_RETURN_CODE);
                        // Returns without calling update. The chain goes on, and the mark is added
                        // only when the rounding comes back under ADD_ROUNDING_RETURN_CODE, which
                        // reads MarkId from that result.
                        return;
                    }
                }
                break;
            case ADD_ROUNDING_RETURN_CODE:
                raceManager.addMark(markId, rounding, 'M');
                break;
            case WHICH_EDIT_RETURN_CODE:
                // CHOICE says whether to replace the mark itself or edit its rounding.
                if (data.getIntExtra("CHOICE", -1) == EditRacePopupWhichEditDialogActivity.EDIT_MARK_INT) {
                    pickWaypoint(leg, EDIT_WAYPOINT_RETURN_CODE);
                } else if (leg >= 0) {
                    Intent i = new Intent(this, EditRacePopupRoundingDialogActivity.class);
                    i.putExtra("LegId", leg);
                    startActivityForResult(i, EDIT_ROUNDING_RETURN_CODE);
                } else {
                    // A line end's rounding is the end of the line it sits on.
                    boolean startLine = leg == MarkNumberResolver.LEG_NUMBER_IS_PORT_START
                            || leg == MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START;
                    Intent i = new Intent(this, EditRacePopupLineRoundingDialogActivity.class);
                    // The extra carries only a header string id for the dialog; the side picked
                    // comes back as ROUNDING.
                    i.putExtra("ROUNDING", startLine ? R.string.text_edit_race_start_rounding_race_line_dialog_header
                            : R.string.text_edit_race_finish_rounding_race_line_dialog_header);
                    startActivityForResult(i, EDIT_LINE_ROUNDING_RETURN_CODE);
                }
                // Every branch starts another dialog, so nothing is updated yet.
                return;
            case EDIT_ROUNDING_RETURN_CODE:
                raceManager.getCurrentRace().updateMarkRounding(leg, rounding);
                break;
            case EDIT_LINE_ROUNDING_RETURN_CODE: {
                // Port ends have the even leg numbers, and the other end of a line is the row beside
                // this one; the drop listener moves the end there, swapping it with one already there.
                boolean toPort = "pl".equals(rounding);
                // Example: editLeg 3 is odd, so starboard, and "pl" is picked. toPort is true and
                // differs from false, so the row at editPosition moves to editPosition - 1.
                // Picking the side the end already has changes nothing.
                if (toPort != (editLeg % 2 == 0)) {
                    dropListener.drop(editPosition, editPosition + (toPort ? -1 : 1));
                }
                // Returns without calling update; the drop listener was given this activity as its
                // update callback.
                return;
            }
            case EDIT_WAYPOINT_RETURN_CODE:
                // The picked mark replaces the one on this leg.
                raceManager.updateMark(markId, leg);
                break;
            default:
        }
        // Reached by the cases that changed the race and, through default, by
        // DATE_TIME_RETURN_CODE. The list, the start time and the stored race all catch up here.
        update();
    }

    /**
     * Also the updateCallBack entry point that EditRaceDropListener was given in onCreate.
     */
    public void update() {
        adaptor.notifyDataSetChanged();
        showStartTime();
        app.getRaceManager().persistRace();
    }

    /**
     * Unlike update, this neither persists the race nor refreshes the start time. It redraws the
     * rows and shows a toast asking for a different mark.
     */
    public void updateWithError() {
        adaptor.notifyDataSetChanged();
        Toast.makeText(this, R.string.text_toast_select_different_mark, Toast.LENGTH_SHORT).show();
    }
}
