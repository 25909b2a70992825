/*
 * Translates a position in a mark listing into a leg code or an AndroidMark of the given race.
 * Positions 1 and 2 are the start line ends and -2 and -1 the finish line ends. Positions from 4
 * upward index the race's mark list with an offset of 4.
 */
package com.zensaro.client.android.util;

import com.zensaro.client.android.model.AndroidMark;
import com.zensaro.client.android.model.AndroidRace;

/**
 * Used as a sad way to convert between these marks: start line port start line
 * starboard finish line port finish line starboard
 */
public class MarkNumberResolver {

    public static final int LEG_NUMBER_IS_HEADER = -1;

    public static final int LEG_NUMBER_IS_PORT_START = -2;

    public static final int LEG_NUMBER_IS_STARBOARD_START = -3;

    public static final int LEG_NUMBER_IS_PORT_FINISH = -4;

    public static final int LEG_NUMBER_IS_STARBOARD_FINISH = -5;

    /**
     * Only the default branch reads currentRace, so the fixed cases work with a null race. With
     * three marks, position 5 gives leg 1, positions 7 and 8 give -1, 9 gives the port finish code
     * and 10 the starboard finish code.
     */
    public static int resolveActualMarkNumber(AndroidRace currentRace, int actualMark) {
        int toReturn = -1;

        switch (actualMark) {
            case 0:
                toReturn = LEG_NUMBER_IS_HEADER;
                break;
            case 1:
                toReturn = LEG_NUMBER_IS_PORT_START;
                break;
            case 2:
                toReturn = LEG_NUMBER_IS_STARBOARD_START;
                break;
            case -2:
                toReturn = LEG_NUMBER_IS_PORT_FINISH;
                break;
            case -1:
                toReturn = LEG_NUMBER_IS_STARBOARD_FINISH;
                break;
            default:
                if ((actualMark == (currentRace.getMarkList().size() + 4))
                        || (actualMark == (currentRace.getMarkList().size()
                                + 4 + 1))) {
                    toReturn = -1;
                } else if (actualMark == (currentRace.getMarkList().size()
                        + 4 + 2)) {
                    toReturn = LEG_NUMBER_IS_PORT_FINISH;
                } else if (actualMark == (currentRace.getMarkList().size()
                        + 4 + 3)) {
                    toReturn = LEG_NUMBER_IS_STARBOARD_FINISH;
                } else {
                    // Example: position 6 in a race of three marks gives leg 2.
                    toReturn = actualMark - 4;
                }
                break;
        }

        return toReturn;
    }

    public static AndroidMark resolveActualMark(AndroidRace currentRace,
            int actualMark) {
        AndroidMark toReturn = null;

        if (actualMark == 1) {
            toReturn = currentRace.getStartLinePort();
        } else if (actualMark == 2) {
            toReturn = currentRace.getStartLineStarboard();
        } else if (actualMark == -2) {
            toReturn = currentRace.getFinishLinePort();
        } else if (actualMark == LEG_NUMBER_IS_HEADER) {
            // LEG_NUMBER_IS_HEADER is -1, so position -1 returns the finish line starboard mark.
            toReturn = currentRace.getFinishLineStarboard();
        } else {
            // Position 4 is the first entry of the mark list, matching leg 0 in
            // resolveActualMarkNumber.
            toReturn = currentRace.getMarkList().get(actualMark - 4);
        }

        return toReturn;
    }
}
