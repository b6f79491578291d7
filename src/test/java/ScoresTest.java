/*
 * Plays survival and chapter replay with keys, setting tables and fields through reflection first
 * so that each outcome is known in advance. The game starts once per JVM, and each test ends at
 * the main menu so that menu() can reuse it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Survival, chapter replay, name entry and the high-score tables, played with keys. */
public class ScoresTest {
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE,
            BACK = GameDriver.BACK;

    /** Reaches the main menu; the demo check is switched off by this test's own call. */
    static void menu() {
        // Does nothing after the first call, so only the first test meets the sound prompt (state
        // 8) and answers it.
        GameDriver.start();
        GameDriver.set("fullMode", Boolean.FALSE);
        if (GameCanvas.currentState == 8) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        GameDriver.waitForState(4, 15000);
    }

    /** Starts survival from the main menu with this survival table (ms, best first). */
    static void survival(int[] times) {
        menu();
        // Copies into the game's own table array, so its first five entries change in place.
        System.arraycopy(times, 0, GameDriver.get("survivalTimes"), 0, 5);
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(43);
        GameDriver.waitForState(12, 20000);
        GameDriver.closeBriefing();
    }

    /** Lets the next enemy strike fell the player; waits for the results screen. */
    static void fall() {
        // With health at 1, the next hit ends the run; the wait allows 40 s for it.
        GameCanvas.player.health = 1;
        GameDriver.waitForState(11, 40000);
        assertTrue(((Boolean) GameDriver.get("survivalOver")).booleanValue());
        // Each table passed in ends with 0, so any positive time earns a place.
        assertTrue("a new survival time", ((Boolean) GameDriver.get("newRecord")).booleanValue());
    }

    @Test
    public void survivalSpawnsWavesCountsTimeAndEndsInNameEntry() {
        survival(new int[] {5000, 4000, 3000, 2000, 0});
        GameUnit[] spots = (GameUnit[]) GameDriver.get("spawnSpots");
        byte[][] kinds = ((byte[][][]) GameDriver.get("waveKinds"))[0];
        GameUnit enemy = null;
        // Checks every actor slot once per frame, for up to 10 s, keeping the last enabled slot
        // that matches.
        for (long end = System.currentTimeMillis() + 10000; enemy == null && System.currentTimeMillis() < end; GameDriver.frames(1)) {
            for (GameUnit u : GameCanvas.actorSlots) {
                if (u.kind == 2 && u.isEnabled() && 0 != (u.flags & 0x80)) {
                    enemy = u;
                }
            }
        }
        assertTrue("a wave spawns", enemy != null);
        boolean known = false, atSpot = false;
        for (byte[] k : kinds) {
            // The enemy's subtype must equal the first byte of one of wave 0's kind entries.
            known |= k[0] == enemy.subtype;
        }
        for (GameUnit spot : spots) {
            atSpot |= Math.abs(spot.screenX - enemy.screenX) < 8;
        }
        assertTrue("the wave's kind", known);
        assertTrue("at a spawn point", atSpot);
        assertTrue("the score counts", ((Integer) GameDriver.get("survivalTime")).intValue() > 0 && GameCanvas.counters[0] > 0);
        fall();
        // FIRE goes from the results to name entry (state 7), FIRE again enters the name into the
        // tables (state 14), and BACK returns to the menu.
        GameDriver.press(FIRE);
        GameDriver.waitForState(7, 5000);
        GameDriver.press(FIRE);
        GameDriver.waitForState(14, 5000);
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void nameEntryTypesDeletesAndInsertsAtItsRank() {
        // The new time must fall between 999999 and 1000: it goes in at rank 1 and moves 1000 to
        // rank 2, 900 to 3 and 800 to 4, while 0 drops out.
        survival(new int[] {999999, 1000, 900, 800, 0});
        fall();
        int time = GameCanvas.counters[0];
        GameDriver.press(FIRE);
        GameDriver.waitForState(7, 5000);
        GameDriver.press(BACK); // PLAYER -> PLAYE
        // Each char widens to its int key code; PLAYE plus a, b and c already makes eight letters.
        for (char c : "abcd".toCharArray()) { // d does not fit (8 letters) and stays pending
            GameDriver.press(c);
        }
        GameDriver.press(BACK); // drops the pending d
        GameDriver.press(BACK); // drops the c
        GameDriver.press(FIRE);
        GameDriver.waitForState(14, 5000);
        String[] names = (String[]) GameDriver.get("survivalNames");
        int[] times = (int[]) GameDriver.get("survivalTimes");
        assertEquals("PLAYEAB", names[1]);
        assertEquals(time, times[1]);
        assertEquals(1000, times[2]);
        assertEquals(800, times[4]);
        assertSame(names, GameDriver.get("tableLabels")); // the survival table is shown
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void replayListBriefingPlayAndBetterScoreKept() {
        menu();
        int[] chapterScores = (int[]) GameDriver.get("chapterScores");
        GameDriver.set("chapter", Integer.valueOf(2));
        chapterScores[0] = 99999; // the old best of chapter 0, better than any new score
        chapterScores[1] = 7;
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(46);
        GameDriver.waitForState(15, 5000);
        // Two DOWN presses leave the selection at 1, and UP returns to 0, the chapter replayed
        // below.
        GameDriver.press(DOWN);
        GameDriver.press(DOWN);
        assertEquals(1, ((Integer) GameDriver.get("replaySelection")).intValue());
        GameDriver.press(UP);
        GameDriver.press(FIRE);
        GameDriver.waitForState(16, 5000);
        assertEquals("99999", ((String[]) GameDriver.get("tableValues"))[0]);
        GameDriver.press(BACK);
        GameDriver.waitForState(15, 5000);
        GameDriver.press(FIRE);
        GameDriver.waitForState(16, 5000);
        GameDriver.press(FIRE);
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        assertEquals(0, ((Integer) GameDriver.get("missionId")).intValue());
        GameCanvas.player.setTilePosition(79 * 32, 12 * 32); // just before the flag
        // Holding RIGHT for 1.5 s carries the player to the flag, and the results (state 11)
        // follow.
        GameDriver.hold(RIGHT, 1500);
        GameDriver.waitForState(11, 15000);
        GameDriver.press(BACK);
        GameDriver.waitForState(15, 5000);
        // The new score is below 99999, so the old best stays; a replay also leaves chapter 1's
        // score and the reached chapter unchanged.
        assertEquals(99999, chapterScores[0]);
        assertEquals(7, chapterScores[1]);
        assertEquals(2, ((Integer) GameDriver.get("chapter")).intValue());
        GameDriver.press(BACK);
        GameDriver.waitForState(13, 5000);
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void tablesShowStoryThenSurvivalAndBackReturns() {
        menu();
        GameDriver.choose(45);
        GameDriver.waitForState(14, 5000);
        // assertSame checks that the label array is the story or survival array itself, and FIRE
        // moves from the first table to the second.
        assertSame(GameDriver.get("storyNames"), GameDriver.get("tableLabels"));
        GameDriver.press(FIRE);
        assertSame(GameDriver.get("survivalNames"), GameDriver.get("tableLabels"));
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 5000);
    }
}
