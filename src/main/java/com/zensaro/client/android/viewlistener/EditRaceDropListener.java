/*
 * Applies a drag-and-drop in the race editor to the current race's marks. drop resolves both raw
 * list positions through MarkNumberResolver and takes one of six paths: an unresolvable target, a
 * drop back onto its own row, a line end onto another line end, a course mark onto a line end, a
 * course mark onto a course mark, or a line end onto a course mark. The four private helpers each
 * handle line-end-to-line-end moves into one target end. Every path ends in one updateCallBack
 * call, update when applied or unchanged and updateWithError when rejected.
 */
package com.zensaro.client.android.viewlistener;

import com.zensaro.client.android.RaceSmartTouchInterceptor;
import com.zensaro.client.android.application.RaceManagerApplication;
import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;
import com.zensaro.client.android.util.MarkNumberResolver;

public class EditRaceDropListener implements RaceSmartTouchInterceptor.DropListener {
    private static final String TAG = "EditRaceDropListener";
    /**
     * Receives the single notification sent at the end of each drop.
     */
    private updateCallBack callback;
    /**
     * The race is fetched from the race manager on each access, so a drop edits whichever race is
     * current at that moment.
     */
    RaceManagerApplication app;

    public EditRaceDropListener(RaceManagerApplication app,updateCallBack callback) {
          this.callback = callback;
          this.app = app;
     }

    /**
     * from and to are raw positions in the dragged list; after resolution a value of 0 or more is
     * used as an index into the mark list, -1 as unresolvable, and the other negatives as line-end
     * codes.
     */
    public void drop(int from, int to) {
       int resolvedFrom = MarkNumberResolver.resolveActualMarkNumber(app.getRaceManager().getCurrentRace(), from);
        int resolvedTo = MarkNumberResolver.resolveActualMarkNumber(app.getRaceManager().getCurrentRace(), to);
        //unresolvable drop target
        if (resolvedTo == -1){
            callback.updateWithError();
        }
        else if (from == to) {
          // This compares the raw positions, so a drop back onto its own row changes nothing but
          // still refreshes; since it follows the -1 check, an unresolvable row still reports an
          // error.
          callback.update();
        }
        else if (resolvedTo < 0 && resolvedFrom < 0) {
            // Both are line ends: the target code picks the helper and the source code tells it
            // which end to take from; a code matching no case leaves the race unchanged, yet
            // update is still called.
            switch (resolvedTo) {
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                    moveFromSpecialtoStarboardFinish(resolvedFrom);
                break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                    moveFromSpecialtoPortFinish(resolvedFrom);
                break;
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                    moveFromSpecialtoStarboardStart(resolvedFrom);
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                    moveFromSpecialToPortStart(resolvedFrom);
                    break;
            }
            callback.update();

        }
        else if (resolvedTo < 0) {  //drop on the Start/finish lines
            AndroidRace race = app.getRaceManager().getCurrentRace();
            // A mark already on the line end takes the dropped mark's place among the course marks.
            AndroidMark[] lineEnds = {race.getStartLinePort(), race.getStartLineStarboard(), race.getFinishLinePort(), race.getFinishLineStarboard()};
            // The index is how far resolvedTo lies below LEG_NUMBER_IS_PORT_START, so PORT_START
            // gives 0 (start port), the code one below gives 1 (start starboard), then 2 and 3 the
            // finish ends; the lookup is right only while the four codes descend by one in this
            // order. swapMark is read here before the setter below overwrites that end.
            AndroidMark swapMark = lineEnds[MarkNumberResolver.LEG_NUMBER_IS_PORT_START - resolvedTo];
            // Read before removeMark takes the mark out of the list, since the displaced line-end
            // mark inherits it.
            String rounding = race.getMarkList().get(resolvedFrom).getRounding();
            // The value returned by removeMark becomes the new line end. Example: marks A, B, C
            // with P on the start port end; dropping B (index 1) there sets the end to B, and the
            // block below puts P, with B's rounding, back at index 1, giving A, P, C.
            switch (resolvedTo) {
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                    race.setFinishLineStarboard(race.removeMark(resolvedFrom));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                    race.setFinishLinePort(race.removeMark(resolvedFrom));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                    race.setStartLineStarboard(race.removeMark(resolvedFrom));
                    break;
                case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                    race.setStartLinePort(race.removeMark(resolvedFrom));
                    break;
            }
            // With an empty target end the mark list simply shrinks by one and nothing is swapped
            // in.
            if (swapMark != null) {
                swapMark.setType('M');
                swapMark.setRounding(rounding);
                // Inserting at the vacated index keeps every other course mark at its old
                // position.
                race.getMarkList().add(resolvedFrom, swapMark);
                race.recalculateMarkDistances();
            }
            callback.update();

        } else if (resolvedFrom >= 0) {
            // Both are course marks, so the race manager moves the mark from one index to the
            // other.
            app.getRaceManager().reorderMarkPosition(resolvedFrom, resolvedTo);
            callback.update();
        } else {  // a line end cannot go among the course marks
            // A line end dropped among the course marks is rejected and the race is left
            // unchanged.
            callback.updateWithError();
        }
    }

    /**
     * Moves the mark at the end named by from onto the start port end. If that end already holds a
     * mark, the two swap; if it is empty, it takes the source mark and the source end is set to
     * null. The PORT_START code itself matches no case, so nothing changes.
     */
    private void moveFromSpecialToPortStart(int from) {
        switch (from) {
             // Example: finish starboard F dropped on start port S leaves start port F and finish
             // starboard S; with no S, start port becomes F and finish starboard becomes empty.
             case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                if (app.getRaceManager().getCurrentRace().getStartLinePort() != null) {
                 // swapMark keeps the target's old mark, because the next setter overwrites it.
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLinePort();
                 app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                if (app.getRaceManager().getCurrentRace().getStartLinePort() != null) {
                    AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLinePort();
                    app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getFinishLinePort());
                    app.getRaceManager().getCurrentRace().setFinishLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getFinishLinePort());
                    app.getRaceManager().getCurrentRace().setFinishLinePort(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                if (app.getRaceManager().getCurrentRace().getStartLinePort() != null) {
                    AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLinePort();
                    app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLinePort(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(null);
                }
                break;

        }
    }

    /**
     * Same swap-or-move rule as moveFromSpecialToPortStart, with the start starboard end as
     * target; the STARBOARD_START code matches no case.
     */
    private void moveFromSpecialtoStarboardStart(int from) {
         switch (from) {
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                if (app.getRaceManager().getCurrentRace().getStartLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLineStarboard();
                 app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                if (app.getRaceManager().getCurrentRace().getStartLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLineStarboard();
                 app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getFinishLinePort());
                 app.getRaceManager().getCurrentRace().setFinishLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getFinishLinePort());
                    app.getRaceManager().getCurrentRace().setFinishLinePort(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                if (app.getRaceManager().getCurrentRace().getStartLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getStartLineStarboard();
                 app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getStartLinePort());
                 app.getRaceManager().getCurrentRace().setStartLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(app.getRaceManager().getCurrentRace().getStartLinePort());
                    app.getRaceManager().getCurrentRace().setStartLinePort(null);
                }
                break;

        }
    }

    /**
     * Same swap-or-move rule, with the finish port end as target; the PORT_FINISH code matches no
     * case, so nothing moves.
     */
    private void moveFromSpecialtoPortFinish(int from) {
         switch (from) {
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_FINISH:
                if (app.getRaceManager().getCurrentRace().getFinishLinePort() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLinePort();
                 app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getFinishLineStarboard());
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                if (app.getRaceManager().getCurrentRace().getFinishLinePort() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLinePort();
                 app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                 app.getRaceManager().getCurrentRace().setStartLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                if (app.getRaceManager().getCurrentRace().getFinishLinePort() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLinePort();
                 app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getStartLinePort());
                 app.getRaceManager().getCurrentRace().setStartLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLinePort(app.getRaceManager().getCurrentRace().getStartLinePort());
                    app.getRaceManager().getCurrentRace().setStartLinePort(null);
                }
                break;

        }
    }

    /**
     * Same swap-or-move rule, with the finish starboard end as target; the STARBOARD_FINISH code
     * matches no case, so nothing moves.
     */
    private void moveFromSpecialtoStarboardFinish(int from) {
        switch (from) {
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_FINISH:
                if (app.getRaceManager().getCurrentRace().getFinishLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getFinishLinePort());
                 app.getRaceManager().getCurrentRace().setFinishLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getFinishLinePort());
                    app.getRaceManager().getCurrentRace().setFinishLinePort(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_STARBOARD_START:
                if (app.getRaceManager().getCurrentRace().getFinishLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                 app.getRaceManager().getCurrentRace().setStartLineStarboard(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getStartLineStarboard());
                    app.getRaceManager().getCurrentRace().setStartLineStarboard(null);
                }
                break;
            case MarkNumberResolver.LEG_NUMBER_IS_PORT_START:
                if (app.getRaceManager().getCurrentRace().getFinishLineStarboard() != null) {
                 AndroidMark swapMark = app.getRaceManager().getCurrentRace().getFinishLineStarboard();
                 app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getStartLinePort());
                 app.getRaceManager().getCurrentRace().setStartLinePort(swapMark);

                }
                else {
                    app.getRaceManager().getCurrentRace().setFinishLineStarboard(app.getRaceManager().getCurrentRace().getStartLinePort());
                    app.getRaceManager().getCurrentRace().setStartLinePort(null);
                }
                break;

        }
    }

    /**
     * update reports a drop that was applied or needed no change; updateWithError reports a
     * rejected one, either an unresolvable target or a line end dropped onto a course mark.
     */
    public static interface updateCallBack {
        public void update();
        public void updateWithError();
    }


}
