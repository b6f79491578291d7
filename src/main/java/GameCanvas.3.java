import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * this is the central game controller that runs all the
 * main logic flow of the game 
 */
final class GameCanvas extends FullCn implements Runnable, PlayerListener {
    /**
     * Zero until set elsewhere.
     */
    private static long deadline = 0L;
    private static MIDlet midlet;
    private static GameCanvas instance;
    private static Display display;
    private static boolean paused;
    private static boolean paused2;
    /**
     * Fixed at 57 entries, so flag indexes must stay in 0..56.
     */
    static boolean[] flags = new boolean[57];
    static int frameCount;
    static int cosValue;
    static short[] animDelays;
    static Thread gameThread;
    static Object lock = new Object();
    /**
     * Starts at -1, which no screen index matches, so the first real screen always counts as a
     * change.
     */
    static int currentScreen2 = -1;
    /**
     * Starts true, so vibrate() reaches the display as soon as the display field is set.
     */
    private static boolean initialized = true;
    private static String[] names;
    private static int[] savedInts;
    private static String[] bonusNames;
    private static int[] bonusScores;
    private static int[] amounts;
    static int[] counters;
    private static int chapter;
    /**
     * setupChapter() zeroes all 16 timers on every chapter start, so nothing carries over between
     * chapters.
     */
    private static int[] effectTimers = new int[16];
    /**
     * setupChapter() also zeroes these 32 entries on every chapter start.
     */
    private static int[] extras = new int[32];
    static int cameraY;
    static int scrollY;
    static int[][] table;
    static GameUnit[] actorSlots;
    static int[][][] actorPoses;
    static GameUnit player;
    static int[][] cellMap;
    static int camTileY;

    /**
     * Does nothing while initialized is false. Otherwise it forwards the duration in milliseconds
     * to the Display. The display field must already be set at that point, or the call throws.
     */
    static void vibrate(int ms) {
        if (initialized) {
            display.vibrate(ms);
        }
    }

    /**
     * Zeroes every counter, then seeds counters[2] and counters[4] with the current numbers of
     * kind-33 and kind-34 objects. The zeroing must come first. If the loop ran after the seeding,
     * it would wipe both counts back to zero.
     */
    private static void resetCounters() {
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = 0;
        }
        // Slot 2 holds the count of kind 33 and slot 4 the count of kind 34. So counters needs at
        // least five entries, or these writes throw.
        counters[2] = countObjectsOfKind(33);
        counters[4] = countObjectsOfKind(34);
    }

    /**
     * Plain int sum of every entry. An empty array gives 0, and a total past Integer.MAX_VALUE
     * wraps around to a negative number without any error.
     */
    private static int sumAmounts() {
        int total = 0;
        for (int idx = 0; idx < amounts.length; ++idx) {
            total += amounts[idx];
        }
        return total;
    }

    /**
     * Each list is kept in descending order by insertScore(), so the last entry is the lowest
     * score still on the table. A new score must beat this value to get in. The chosen array must
     * not be empty, or the index is -1 and the call throws.
     */
    private static int lastScore(boolean bonus) {
        if (bonus) {
            // Lowest score on the bonus table.
            return bonusScores[bonusScores.length - 1];
        }
        // Lowest score on the normal table.
        return savedInts[savedInts.length - 1];
    }

    /**
     * Inserts into a table kept in descending order, with a fixed length. It scans from the top
     * for the first entry the new score is strictly greater than. Every entry from there down
     * moves one slot lower, and the old last entry falls off the end. On a tie the new score goes
     * below the existing one, so earlier holders keep their place. A score no higher than every
     * entry leaves the table unchanged. Example: scores {900, 500, 300} plus 500 gives {900, 500,
     * 500}, and the old 300 is dropped.
     */
    private static void insertScore(String name, int score, boolean bonus) {
        // Names and scores travel in parallel arrays of the same length. Both must be shifted
        // together, or names end up beside the wrong scores.
        String[] nameList = bonus ? bonusNames : names;
        int[] scoreList = bonus ? bonusScores : savedInts;
        for (int pos = 0; pos < scoreList.length; ++pos) {
            if (score > scoreList[pos]) {
                // The copy runs from the bottom up, so each entry is moved before its own slot is
                // overwritten. Running it top-down would copy one value all the way down the list.
                for (int k = scoreList.length - 1; k > pos; --k) {
                    scoreList[k] = scoreList[k - 1];
                    nameList[k] = nameList[k - 1];
                }
                scoreList[pos] = score;
                nameList[pos] = name;
                // Returns right after one insertion, so a score appears at most once per call.
                return;
            }
        }
    }

    /**
     * Resets the chapter's timers and extra values, then turns on the sprites that chapter starts
     * with. A chapter outside 0..11 only gets the reset.
     */
    private static void setupChapter() {
        // The clearing comes before the switch, so values set by the chapter cases are never wiped
        // in the same call.
        for (int i = 0; i < effectTimers.length; ++i) {
            effectTimers[i] = 0;
        }
        for (int i = 0; i < extras.length; ++i) {
            extras[i] = 0;
        }
        switch (chapter) {
            case 0: {
                setSpriteActive(7, true);
                setSpriteActive(14, true);
                setSpriteActive(1, true);
                setSpriteActive(6, true);
                setSpriteActive(42, true);
                setSpriteActive(16, true);
                break;
            }
            case 1: {
                setSpriteActive(14, true);
                setSpriteActive(16, true);
                setSpriteActive(18, true);
                setSpriteActive(36, true);
                break;
            }
            case 2: {
                setSpriteActive(21, true);
                setSpriteActive(59, true);
                setSpriteActive(58, true);
                break;
            }
            case 3: {
                setSpriteActive(37, true);
                // Chapter 3 turns on sprite 37 and sets its value to 180 in the same step.
                setSpriteValue(37, 180);
                break;
            }
            case 4: {
                setSpriteActive(21, true);
                break;
            }
            case 5: {
                setSpriteActive(19, true);
                setSpriteActive(20, true);
                setSpriteActive(2, true);
                setSpriteActive(1, true);
                setSpriteActive(3, true);
                break;
            }
            case 6: {
                setSpriteActive(1, true);
                setSpriteActive(43, true);
                break;
            }
            case 7: {
                setSpriteActive(1, true);
                setSpriteActive(34, true);
                setSpriteActive(2, true);
                setSpriteActive(16, true);
                setSpriteActive(17, true);
                setSpriteActive(21, true);
                setSpriteActive(24, true);
                setSpriteActive(29, true);
                break;
            }
            case 8: {
                setSpriteActive(52, true);
                break;
            }
            case 9: {
                setSpriteActive(40, true);
                // The same value goes to sprite 40 and to sprite 0. Several chapters also use it
                // in handleEvent.
                setSpriteValue(40, 205888);
                setSpriteValue(0, 205888);
                setSpriteActive(14, true);
                break;
            }
            case 10: {
                setSpriteActive(1, true);
                setSpriteActive(2, true);
                setSpriteActive(19, true);
                setSpriteActive(22, true);
                setSpriteActive(20, true);
                setSpriteActive(50, true);
                setSpriteActive(37, true);
                setSpriteActive(61, true);
                setSpriteValue(61, 205888);
                setSpriteActive(60, true);
                break;
            }
            case 11: {
                // Chapter 11 sets sprite 0's value before it turns on any sprite.
                setSpriteValue(0, 205888);
                setSpriteActive(5, true);
                setSpriteActive(1, true);
                setSpriteActive(3, true);
                setSpriteActive(37, true);
                setSpriteActive(35, true);
                setSpriteActive(2, true);
                break;
            }
        }
    }

    /**
     * Runs one scripted step of the current chapter. kind picks which script of that chapter runs,
     * and value picks the step within it. A kind or value not listed here does nothing. In every
     * script, step 0 calls setTransition(true), and the last step ends with setTransition(false)
     * and, in most scripts, finishStage(kind). Chapter 2's type-2 script and chapter 5's type-2
     * script are the exceptions: neither calls finishStage. So finishStage receives the same
     * number as the script that is ending.
     */
    private static void handleEvent(int kind, int value) {
        // The label lets an inner case leave the whole chapter switch at once. A plain break only
        // leaves the inner switch, and control then falls through to the following if-blocks. This
        // is harmless only because kind can match just one of them.
        chapterSwitch: switch (chapter) {
            case 0: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(1719, 860);
                            break;
                        }
                        case 3000: {
                            prepareScene();
                            // The player flips mode only when hasSubtypeOne() is false, so running
                            // this step twice never flips it back.
                            if (!player.hasSubtypeOne()) {
                                player.flipMode();
                            }
                            break;
                        }
                        case 4000: {
                            updateTarget();
                            break;
                        }
                        case 5000: {
                            enterStage(8);
                            break;
                        }
                        case 5500: {
                            setTargetPosition(1888, 860);
                            finishStage(1);
                            break;
                        }
                    }
                }
                // kind can equal only one value, so after the type-1 block above, this test fails
                // whenever that block ran.
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            updateTarget();
                            setTargetPosition(873, 175);
                            break chapterSwitch;
                        }
                        case 2500: {
                            setSpriteFlag(17, false);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setTransition(false);
                            break chapterSwitch;
                        }
                        case 4000: {
                            enterStage(3);
                            setSpriteActive(28, true);
                            finishStage(2);
                            break;
                        }
                    }
                    // This break also ends the chapter when none of the type-2 codes matched.
                    break;
                }
                break;
            }
            case 1: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 500: {
                            setTargetPosition(1516, 281);
                            break;
                        }
                        case 3000: {
                            enterStage(9);
                            break;
                        }
                        case 3500: {
                            setTargetPosition(1727, 284);
                            break;
                        }
                        case 6000: {
                            setTransition(false);
                            setSpriteActive(9, false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            // Chapter 1 starts a screen effect here, with arguments 2500 and 5,
                            // together with its opening transition.
                            startScreenEffect(2500, 5);
                            break chapterSwitch;
                        }
                        case 3000: {
                            prepareScene();
                            enterStage(11);
                            break chapterSwitch;
                        }
                        case 4000: {
                            setTargetPosition(3934, 429);
                            break chapterSwitch;
                        }
                        case 7000: {
                            setTransition(false);
                            // setCombatMode(true) appears in each chapter's type-2 final step,
                            // which also calls finishStage(2). Chapter 2 is the only exception: it
                            // has no finishStage(2), and it calls setCombatMode(true) in its
                            // type-3 final step together with finishStage(3).
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 2: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            // Chapter 2's intro turns on sprite 65 and sets its value, zeroes
                            // sprite 0's value, and clears key states 95 and 96. Later steps set
                            // those keys back to true one at a time.
                            setTransition(true);
                            setSpriteActive(65, true);
                            setSpriteValue(65, 205888);
                            setSpriteValue(0, 0);
                            setKeyState(95, false);
                            setKeyState(96, false);
                            break;
                        }
                        case 1500: {
                            snapCamera(2110, 697, 100);
                            break;
                        }
                        case 3000: {
                            enterStage(12);
                            break;
                        }
                        case 3500: {
                            followObject(0, 100);
                            break;
                        }
                        case 4000: {
                            focusPlayer(true);
                            setTransition(false);
                            break;
                        }
                        case 5000: {
                            // spawnGroup(65) here matches checkTrigger(). When trigger 65 arrives
                            // in chapter 2, checkTrigger schedules an event of type 2 with value
                            // 500.
                            spawnGroup(65);
                            finishStage(1);
                            break;
                        }
                    }
                }
                // This script has no finishStage(2) and no setTransition(false). It only sets a
                // target and turns key 95 back on.
                if (type == 2) {
                    switch (code) {
                        case 1500: {
                            setTransition(true);
                            break;
                        }
                        case 2000: {
                            enterStage(13);
                            break;
                        }
                        case 3000: {
                            setTargetPosition(2096, 751);
                            // This sets key 95 back to true. The chapter's type-1 intro step had
                            // set it to false.
                            setKeyState(95, true);
                            break;
                        }
                    }
                }
                if (type == 4) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(1238, 735);
                            break;
                        }
                        case 2500: {
                            setTransition(false);
                            break;
                        }
                    }
                }
                // Types 2 and 4 reach this line too and end the chapter here. Only type 3 goes on
                // to the switch below.
                if (type != 3) break;
                switch (code) {
                    case 500: {
                        setSpriteActive(71, true);
                        setSpriteActive(75, true);
                        break chapterSwitch;
                    }
                    case 1000: {
                        setTargetPosition(2276, 750);
                        break chapterSwitch;
                    }
                    case 3000: {
                        enterStage(14);
                        break chapterSwitch;
                    }
                    case 3500: {
                        setTargetPosition(2385, 750);
                        // This sets key 96 back to true. It was cleared in the chapter's type-1
                        // intro step.
                        setKeyState(96, true);
                        break chapterSwitch;
                    }
                    case 4500: {
                        // Sprite 0 is turned off just before the chapter's type-3 script finishes.
                        setSpriteActive(0, false);
                        setTransition(false);
                        setCombatMode(true);
                        finishStage(3);
                        break;
                    }
                }
                break;
            }
            case 3: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            enterStage(15);
                            break;
                        }
                        case 1500: {
                            setTargetPosition(191, 558);
                            break;
                        }
                        case 3000: {
                            setSpriteActive(37, false);
                            setTransition(false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            prepareScene();
                            setTargetPosition(1537, 990);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            setSpriteActive(43, true);
                            break;
                        }
                        case 500: {
                            setTargetPosition(138, 349);
                            break;
                        }
                        case 2000: {
                            enterStage(16);
                            break;
                        }
                        case 2500: {
                            requestSound(20);
                            // A sound request 20 and a heading change of sprite 43 toward 34
                            // happen in the same step. Chapter 10 uses the same pattern with
                            // sprite 60.
                            applySpriteHeading(34, 43);
                            break;
                        }
                        case 3000: {
                            setSpriteActive(43, false);
                            break;
                        }
                        case 4000: {
                            setTransition(false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                // A type-4 script. In this chapter it ends with setTransition(false) but has no
                // finishStage(4). In chapters 6, 8 and 10 it does call finishStage(4).
                if (type == 4) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(367, 749);
                            break;
                        }
                        case 2500: {
                            setSpriteActive(13, false);
                            setSpriteActive(15, false);
                            setSpriteActive(11, false);
                            setSpriteActive(12, false);
                            setSpriteActive(8, false);
                            setSpriteActive(9, false);
                            setTransition(false);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            prepareScene();
                            enterStage(17);
                            break chapterSwitch;
                        }
                        case 1000: {
                            setTargetPosition(1162, 158);
                            break chapterSwitch;
                        }
                        case 3500: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            // Key 56 is cleared on intro and set back to true at step 3500 of the
                            // chapter's type-2 script.
                            setKeyState(56, false);
                            setSpriteValue(0, 0);
                            break;
                        }
                        case 1500: {
                            snapCamera(1478, 1410, 200);
                            break;
                        }
                        case 3000: {
                            enterStage(18);
                            break;
                        }
                        case 4000: {
                            followObject(0, 120);
                            break;
                        }
                        case 4500: {
                            focusPlayer(true);
                            setTransition(false);
                            break;
                        }
                        case 5500: {
                            // spawnGroup(34) matches checkTrigger(). Trigger 34 in chapter 5
                            // schedules type 2, value 500.
                            spawnGroup(34);
                            finishStage(1);
                            break;
                        }
                    }
                }
                // Each case here uses a plain break, so after the switch control goes on to the
                // type-3 test. That test fails, and the final break ends the chapter. This script
                // has no finishStage(2).
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            setSpriteActive(45, false);
                            setSpriteActive(46, false);
                            followObject(34, 150);
                            break;
                        }
                        case 500: {
                            enterStage(19);
                            break;
                        }
                        case 1000: {
                            applySpriteHeading(33, 34);
                            break;
                        }
                        case 1500: {
                            setSpriteActive(34, false);
                            break;
                        }
                        case 2500: {
                            followObject(0, 200);
                            break;
                        }
                        case 3500: {
                            focusPlayer(true);
                            setKeyState(56, true);
                            setTargetPosition(1512, 1470);
                            break;
                        }
                    }
                }
                // Unlike chapter 2, type 3 here is tested directly and followed by its own break.
                if (type == 3) {
                    switch (code) {
                        case 0: {
                            setSpriteActive(50, true);
                            setSpriteValue(50, 205888);
                            break chapterSwitch;
                        }
                        case 1000: {
                            setTargetPosition(1401, 1485);
                            break chapterSwitch;
                        }
                        case 2500: {
                            enterStage(20);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(3);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 6: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            enterStage(21);
                            break;
                        }
                        case 2000: {
                            setTargetPosition(358, 270);
                            break;
                        }
                        case 3500: {
                            setTransition(false);
                            setSpriteActive(43, false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 4) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(1173, 508);
                            break;
                        }
                        case 2500: {
                            setTransition(false);
                            finishStage(4);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 1000: {
                            prepareScene();
                            enterStage(22);
                            break chapterSwitch;
                        }
                        case 1500: {
                            setTargetPosition(1774, 782);
                            break chapterSwitch;
                        }
                        case 6000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 7: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 500: {
                            setTargetPosition(275, 606);
                            break;
                        }
                        case 2000: {
                            enterStage(23);
                            break;
                        }
                        case 2500: {
                            setTargetPosition(462, 607);
                            break;
                        }
                        case 4000: {
                            setTransition(false);
                            setSpriteActive(43, false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 1000: {
                            prepareScene();
                            setTargetPosition(2078, 942);
                            break chapterSwitch;
                        }
                        case 8000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 8: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 2000: {
                            // The group is spawned and its value set in the same step that moves
                            // the camera. checkTrigger() reacts to trigger 60 in this chapter.
                            spawnGroup(60);
                            setSpriteValue(60, 205888);
                            snapCamera(1275, 385, 200);
                            setSpriteValue(0, 0);
                            break;
                        }
                        case 6000: {
                            enterStage(24);
                            break;
                        }
                        case 6500: {
                            focusPlayer(true);
                            setTransition(false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 4) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(540, 1263);
                            break;
                        }
                        case 2500: {
                            setTransition(false);
                            finishStage(4);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            enterStage(25);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1500: {
                            enterStage(26);
                            break;
                        }
                        case 2000: {
                            setTargetPosition(246, 175);
                            break;
                        }
                        case 3000: {
                            setSpriteActive(21, true);
                            break;
                        }
                        case 4000: {
                            setTransition(false);
                            setSpriteActive(40, false);
                            setSpriteActive(4, true);
                            setSpriteActive(15, true);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            enterStage(27);
                            break chapterSwitch;
                        }
                        case 1000: {
                            prepareScene();
                            setTargetPosition(1773, 767);
                            break chapterSwitch;
                        }
                        case 6000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1500: {
                            setTargetPosition(149, 255);
                            break;
                        }
                        case 4000: {
                            enterStage(28);
                            break;
                        }
                        case 4500: {
                            requestSound(20);
                            applySpriteHeading(34, 60);
                            break;
                        }
                        case 5000: {
                            setSpriteActive(60, false);
                            break;
                        }
                        case 6500: {
                            setTargetPosition(333, 255);
                            break;
                        }
                        case 8500: {
                            setSpriteActive(61, false);
                            setTransition(false);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 4) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break;
                        }
                        case 1000: {
                            setTargetPosition(789, 1277);
                            break;
                        }
                        case 2500: {
                            setSpriteActive(35, false);
                            setSpriteActive(34, false);
                            setTransition(false);
                            finishStage(4);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 500: {
                            prepareScene();
                            setTargetPosition(303, 1343);
                            break chapterSwitch;
                        }
                        case 5000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 11: {
                int code = value;
                int type = kind;
                if (kind == 1) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            // Sprite 31 is turned on and its value set here. spawnGroup(31) later
                            // sets up the trigger that checkTrigger() waits for.
                            setSpriteActive(31, true);
                            setSpriteValue(31, 205888);
                            setSpriteValue(0, 0);
                            break;
                        }
                        case 3000: {
                            snapCamera(841, 1314, 200);
                            break;
                        }
                        case 4000: {
                            enterStage(30);
                            break;
                        }
                        case 4500: {
                            followObject(0, 200);
                            break;
                        }
                        case 5000: {
                            focusPlayer(true);
                            setTransition(false);
                            break;
                        }
                        case 6000: {
                            // checkTrigger() answers trigger 31 in chapter 11 by scheduling type
                            // 2, value 500.
                            spawnGroup(31);
                            finishStage(1);
                            break;
                        }
                    }
                }
                if (type == 2) {
                    switch (code) {
                        case 0: {
                            setTransition(true);
                            break chapterSwitch;
                        }
                        case 1500: {
                            enterStage(31);
                            break chapterSwitch;
                        }
                        case 3000: {
                            setTransition(false);
                            setCombatMode(true);
                            finishStage(2);
                            break;
                        }
                    }
                }
                // The type-2 block above has no break after it, so this break ends the chapter for
                // every kind.
                break;
            }
        }
    }

    /**
     * Only chapters 2, 5, 8 and 11 react, and each reacts to the one id it passed to spawnGroup()
     * in its type-1 script (65, 34, 60 and 31). Every other chapter or id is ignored. Each match
     * schedules the same thing: an event of type 2 with value 500.
     */
    static void checkTrigger(int trigger) {
        switch (chapter) {
            case 0: {
                int id = trigger;
                break;
            }
            case 1: {
                int id = trigger;
                break;
            }
            case 2: {
                int id = trigger;
                if (trigger != 65) break;
                scheduleEvent(2, 500);
                break;
            }
            case 3: {
                int id = trigger;
                break;
            }
            case 4: {
                int id = trigger;
                break;
            }
            case 5: {
                int id = trigger;
                if (trigger != 34) break;
                scheduleEvent(2, 500);
                break;
            }
            case 6: {
                int id = trigger;
                break;
            }
            case 7: {
                int id = trigger;
                break;
            }
            case 8: {
                int id = trigger;
                if (trigger != 60) break;
                scheduleEvent(2, 500);
                break;
            }
            case 9: {
                int id = trigger;
                break;
            }
            case 10: {
                int id = trigger;
                break;
            }
            case 11: {
                int id = trigger;
                if (trigger != 31) break;
                scheduleEvent(2, 500);
                break;
            }
        }
    }
}
