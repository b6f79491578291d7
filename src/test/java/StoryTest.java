/*
 * Plays the game in the emulator through GameDriver: it reads and sets game fields by name, sends
 * keys and waits for numbered game states (4 main menu, 8 confirmation, 9 in play, 11 results, 13
 * play menu). Every test shares the one game started in toMainMenu, so each must end back at the
 * main menu (state 4) for the next to begin there. The helpers play and quit enter and leave a
 * chapter, walkInto fires a level trigger, and until polls a condition while stepping frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode: the play menu, playing a chapter, the in-game menu, chapter ends, death and
 * checkpoints. Chapter ends are reached through the level's own trigger cells, with the player put
 * a step before them. The demo's buy prompt at a chapter end ends the MIDlet: that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * NO is the right soft key, which declines the confirmation prompts.
     */
    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE,
            NO = GameDriver.SOFT_RIGHT, BACK = GameDriver.BACK;
    /**
     * Text ids of the in-game menu items in order: resume, restart, options, help, main menu.
     */
    static final int[] PAUSE_MENU = {26, 44, 27, 38, 28};

    @BeforeClass
    public static void toMainMenu() {
        // Runs once for the whole class; the game and its stored progress carry over from test to
        // test.
        GameDriver.start("--rms", "memory");
        GameDriver.toMainMenu();
    }

    static String text(int id) {
        // Indexes the game's loaded string table, so text(78) is the results title "Well done"
        // written by MakeData.
        return ((String[]) GameDriver.get("strings"))[id];
    }

    /** From the main menu: a new game when no progress is set, else continues this chapter. */
    static void play(int chapter) {
        // The chapter value decides the play menu: at 0 it offers only New game (41) and Survival
        // (43); above 0 it also offers Continue (40).
        GameDriver.set("chapter", chapter);
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        // New game from chapter 0 starts without a prompt, while Continue resumes the chapter set
        // above; New game with progress set would stop at a confirmation instead.
        GameDriver.choose(chapter == 0 ? 41 : 40);
        GameDriver.waitForState(9, 20000);
        assertEquals(chapter, GameDriver.value("missionId"));
        GameDriver.closeBriefing();
    }

    /** The in-game menu's main menu item, confirmed. */
    static void quit() {
        // BACK opens the in-game menu; Main menu asks first (state 8), and FIRE confirms it.
        GameDriver.press(BACK);
        GameDriver.choose(28);
        GameDriver.waitForState(8, 2000);
        GameDriver.press(FIRE);
        GameDriver.waitForState(4, 5000);
    }

    /** Puts the player a step before the trigger cells of this script event and walks into them. */
    static void walkInto(int event) {
        // The map is row-major, one byte per cell, mapWidth cells wide; trigger cells hold their
        // event code.
        byte[] map = (byte[]) GameDriver.get("tileData");
        int w = ((Short) GameDriver.get("mapWidth")).intValue(), cell = -1;
        // Keeps the last match, which is the highest index and so the lowest row: the trigger cell
        // just above the ground.
        for (int i = 0; i < map.length; i++) {
            cell = map[i] == event ? i : cell; // the lowest, on the ground
        }
        // Worked example: width 84, cell 1004 is column 80, row 11, so x = 80*32+16 = 2576, the
        // column's centre; the walking direction is toward it.
        int x = cell % w * 32 + 16, key = x < GameCanvas.player.screenX ? GameDriver.LEFT : RIGHT;
        // Starts 40 px from the centre, 24 px outside the 32-px trigger column, standing on the
        // bottom edge of the cell's row (12*32 = 384 in the example).
        GameCanvas.player.setTilePosition(key == RIGHT ? x - 40 : x + 40, (cell / w + 1) * 32);
        // The key is sent straight to the canvas so it stays held over many frames until the
        // trigger fires.
        GameDriver.canvas().KEYPRESSED(key);
        assertTrue("trigger " + event + " reached", until(() -> GameDriver.value("cellCode") == event, 2000));
        GameDriver.canvas().KEYRELEASED(key);
    }

    @Test
    public void chaptersEndInResultsAndLeadOnToTheStoryEnd() {
        GameDriver.set("fullMode", Boolean.FALSE); // unlocked, by this test only
        // Per chapter: the event that ends it, and the boss whose fall then ends it (or 0).
        int[][] ends = {{42, 0}, {42, 0}, {96, 0}, {101, 0}, {101, 0}, {56, 0}, {46, 0}, {41, 0}, {52, 60}, {51, 0},
            {45, 0}, {70, 31}};
        play(0);
        // Each pass ends chapter c, checks its results and, up to chapter 10, FIRE carries on into
        // the next chapter's briefing.
        for (int c = 0; c < 12; c++) {
            walkInto(ends[c][0]);
            if (ends[c][1] != 0) {
                // The boss slots (60 and 31) are the unit indexes the level specs give the brutes
                // of chapters 8 and 11.
                GameUnit boss = GameCanvas.actorSlots[ends[c][1]];
                // closed() always returns true; it is there to dismiss every message each frame,
                // since shown messages hold the scripts. The letterbox must be gone so that the
                // intro scene is over.
                assertTrue("the boss wakes", until(() -> closed() && GameUnit.bossFight && !GameCanvas.letterbox, 15000));
                // With one health point left, a single strike is enough to fell it.
                boss.health = 1; // a short fight
                // Places the player 40 px from the boss on the side it already stands, within
                // strike range and at the boss's height.
                GameCanvas.player.setTilePosition(boss.screenX + (GameCanvas.player.screenX < boss.screenX ? -40 : 40), boss.screenY);
                GameDriver.canvas().KEYPRESSED(FIRE);
                // Flag bit 2 is what these tests take as fallen or dying.
                assertTrue("the boss falls", until(() -> 0 != (boss.flags & 2), 5000));
                GameDriver.canvas().KEYRELEASED(FIRE);
            }
            // Leaving state 9 marks the chapter end; messages are dismissed meanwhile, because
            // they would block the end script.
            assertTrue("chapter " + c + " ends", until(() -> closed() && GameCanvas.currentState != 9, 20000));
            GameDriver.waitForState(11, 5000);
            // Finishing chapter c stores c + 1 as the chapter to continue.
            assertEquals(c + 1, GameDriver.value("chapter"));
            if (c == 11) {
                // After the last chapter the story's end splash runs on a timer that counts down
                // to zero or below.
                assertTrue("the story's end shows", GameDriver.value("endSplashTime") > 0);
                assertTrue("a high score", (Boolean) GameDriver.get("newRecord"));
                assertTrue(until(() -> GameDriver.value("endSplashTime") <= 0, 3000));
            }
            assertEquals(text(78), GameDriver.get("menuTitle")); // complete
            GameDriver.press(FIRE);
            if (c < 11) {
                GameDriver.waitForState(9, 20000);
                assertEquals(c + 1, GameDriver.value("missionId"));
                GameDriver.closeBriefing();
            }
        }
        // Name entry follows only because the run set a new record; FIRE accepts the name.
        GameDriver.waitForState(7, 5000); // name entry
        GameDriver.press(FIRE);
        GameDriver.waitForState(14, 5000);
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void dyingOffersRetryFromTheCheckpointAndTheMenu() {
        GameDriver.set("fullMode", Boolean.FALSE); // unlocked, by this test only
        play(8);
        // Level 8 puts the trigger in column 18 and the gem in column 21, so walking on right
        // picks it up.
        walkInto(39); // shows a gem ahead
        GameDriver.canvas().KEYPRESSED(RIGHT);
        assertTrue("the gem is taken", until(() -> GameCanvas.counters[1] == 1, 3000));
        GameDriver.canvas().KEYRELEASED(RIGHT);
        walkInto(52); // the checkpoint
        GameUnit p = GameCanvas.player;
        // Position, gem count and time are taken as saved at this trigger, so a retry can be
        // compared with them.
        int x = p.screenX, y = p.screenY, time = GameCanvas.counters[0];
        // Closes the message shown at the trigger, which would otherwise hold the game.
        GameDriver.closeMessages();
        // Damage equal to the full health kills the player, leading to the results (state 11).
        p.damage(p.health);
        GameDriver.waitForState(11, 10000);
        assertEquals(text(79), GameDriver.get("menuTitle")); // failed
        GameDriver.press(FIRE); // retry
        GameDriver.waitForState(9, 20000);
        assertEquals(8, GameDriver.value("missionId"));
        GameDriver.closeBriefing();
        // The retry builds a new player, so the old reference is stale.
        p = GameCanvas.player;
        assertEquals(x, p.screenX);
        assertEquals(y, p.screenY);
        assertEquals(1, GameCanvas.counters[1]);
        // The retry keeps the gem count and does not set the time back below the saved value.
        assertTrue(GameCanvas.counters[0] >= time);
        p.damage(p.health);
        GameDriver.waitForState(11, 10000);
        GameDriver.press(BACK); // the menu
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void inGameMenuFreezesPlayAndOffersItsItems() {
        play(0);
        GameUnit p = GameCanvas.player;
        // Walks away from the start first, so that a restart can be seen as a move back to the
        // left.
        GameDriver.hold(RIGHT, 500);
        GameDriver.press(BACK);
        // Read after the menu opens; holding RIGHT while paused must change neither.
        int x = p.screenX, time = GameCanvas.counters[0];
        assertArrayEquals(PAUSE_MENU, GameDriver.items());
        GameDriver.hold(RIGHT, 300);
        assertEquals("frozen", x, p.screenX);
        assertEquals(time, GameCanvas.counters[0]);
        GameDriver.choose(27); // options
        assertArrayEquals(new int[] {35, 36}, GameDriver.items());
        GameDriver.press(BACK);
        GameDriver.choose(38); // help
        assertEquals(text(38), GameDriver.get("menuTitle"));
        GameDriver.press(BACK);
        assertArrayEquals(PAUSE_MENU, GameDriver.items());
        GameDriver.choose(44); // restart, asked first
        GameDriver.waitForState(8, 2000);
        // Message 52 is "Restart the chapter?"; NO returns to play (state 9) without restarting.
        assertEquals(52, GameDriver.value("messageId"));
        GameDriver.press(NO);
        GameDriver.waitForState(9, 2000);
        GameDriver.choose(44);
        GameDriver.press(FIRE);
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        // Restarting loads the chapter again with a new player object.
        p = GameCanvas.player;
        assertTrue("back at the start", p.screenX < x);
        GameDriver.press(BACK);
        GameDriver.choose(26); // resume
        x = p.screenX;
        GameDriver.hold(RIGHT, 300);
        assertTrue("plays on", p.screenX > x);
        GameDriver.press(BACK);
        GameDriver.choose(28); // main menu, asked first
        GameDriver.waitForState(8, 2000);
        // Message 54 is the quit-to-menu prompt.
        assertEquals(54, GameDriver.value("messageId"));
        GameDriver.press(NO);
        GameDriver.waitForState(9, 2000);
        GameDriver.choose(28);
        GameDriver.press(FIRE);
        GameDriver.waitForState(4, 5000);
    }

    @Test
    public void playMenuContinuesOrStartsANewGameAskingFirst() {
        GameDriver.set("chapter", 0);
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        assertArrayEquals(new int[] {41, 43}, GameDriver.items()); // nothing to continue
        GameDriver.press(BACK);
        GameDriver.waitForState(4, 2000);
        // Continues chapter 2 without New game's prompt, because chapter 2 was just set.
        play(2); // continues chapter 2, as a saved game would have it
        quit();
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        // Progress is now set, so Continue and Replay (46) join the list.
        assertArrayEquals(new int[] {40, 41, 43, 46}, GameDriver.items());
        GameDriver.choose(41);
        GameDriver.waitForState(8, 2000);
        // Message 53 warns that progress will be lost; after NO the play menu (state 13) returns.
        assertEquals(53, GameDriver.value("messageId"));
        GameDriver.press(NO);
        GameDriver.waitForState(13, 2000);
        GameDriver.choose(41);
        GameDriver.waitForState(8, 2000);
        GameDriver.press(FIRE);
        GameDriver.waitForState(9, 20000);
        assertEquals(0, GameDriver.value("missionId"));
        // Confirming New game resets the stored chapter to 0.
        assertEquals(0, GameDriver.value("chapter"));
        GameDriver.closeBriefing();
        quit();
    }

    @Test
    public void aStandingGunnerShootsFromRange() {
        play(0);
        GameUnit p = GameCanvas.player, gunner = GameCanvas.actorSlots[14];
        // 80 px is beyond the gunner's 36-px strike range, so only its shot (bullet type 6) can
        // reach.
        p.setTilePosition(gunner.screenX - 80, gunner.screenY); // on its block, beyond its strike
        assertTrue("a shot flies", until(() -> {
            for (int[] b : (int[][]) GameDriver.get("bullets")) {
                // In a bullet row, index 6 holds the bullet type (-1 for a free slot) and index 5
                // the owner's id.
                if (b[6] == 6 && b[5] == gunner.ownerId) {
                    return true;
                }
            }
            return false;
        }, 5000));
        quit();
    }

    @Test
    public void playerPicksUpAndThrowsTheCrate() {
        play(0);
        GameUnit p = GameCanvas.player, crate = GameCanvas.actorSlots[7];
        // 26 px to its left brings the crate within pickup reach, which the game reports as
        // activity 3.
        p.setTilePosition(crate.screenX - 26, crate.screenY);
        assertTrue("the crate is in reach", until(() -> GameCanvas.activity == 3, 2000));
        GameDriver.press(FIRE);
        // While carried, the crate is held in GameUnit.carried and disabled as a unit.
        assertTrue("picked up", GameUnit.carried == crate && !crate.isEnabled());
        int x = p.screenX;
        GameDriver.hold(RIGHT, 400); // the lift ends; FIRE in it would be lost
        assertTrue("carried along", GameUnit.carried == crate && p.screenX > x);
        GameDriver.press(FIRE);
        // Throwing enables it again; it then flies over 50 px ahead and breaks, which disables it.
        assertTrue("thrown", until(() -> GameUnit.carried == null && crate.isEnabled(), 2000));
        assertTrue("flies ahead", until(() -> crate.screenX > p.screenX + 50, 1000));
        assertTrue("and breaks", until(() -> !crate.isEnabled(), 3000));
        quit();
    }

    @Test
    public void playingAChapter() {
        GameDriver.set("chapter", 0);
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(41);
        GameDriver.waitForState(9, 20000);
        // loadProgress reaches 1000 when the briefing has finished loading; FIRE before that would
        // not close it.
        assertTrue(until(() -> GameDriver.value("loadProgress") == 1000, 20000));
        GameDriver.press(FIRE); // closes the briefing
        // The start sits on trigger column 2, so the first tip fires as soon as play begins.
        assertTrue("a tip shows", until(() -> null != GameDriver.get("currentMessage"), 2000));
        assertTrue("and holds the game", (Boolean) GameDriver.get("gameBusy"));
        GameDriver.press(FIRE);
        assertTrue("and closes", until(() -> null == GameDriver.get("currentMessage"), 2000));
        int hud = pixel(30, 14); // the health bar
        // The health bar pixel must be green: green above twice red and twice blue. For the bar
        // colour 0x30C030, 192 > 96 on both counts.
        assertTrue(Integer.toHexString(hud), (hud >> 8 & 255) > 2 * (hud >> 16) && (hud >> 8 & 255) > 2 * (hud & 255));
        GameUnit p = GameCanvas.player;
        int x = p.screenX, camera = GameCanvas.cameraCenterX;
        GameDriver.hold(RIGHT, 600);
        assertTrue("walks", p.screenX > x);
        assertTrue("the camera follows", GameCanvas.cameraCenterX > camera);
        int y = p.screenY;
        GameDriver.hold(UP, 100);
        // Screen y grows downward, so a jump lowers screenY by more than 10 px.
        assertTrue("jumps", p.screenY < y - 10);
        GameDriver.sleep(1200);
        assertTrue("lands", p.onGround && Math.abs(p.screenY - y) < 2);
        GameDriver.canvas().KEYPRESSED(DOWN);
        GameDriver.frames(3);
        assertTrue("crouches", p.isCrouching());
        GameDriver.canvas().KEYRELEASED(DOWN);
        GameDriver.hold(UP, 100);
        assertFalse("stands up", p.isCrouching());
        // The grunt walks up and strikes (a blow is a bullet too); strikes fell it.
        GameUnit grunt = GameCanvas.actorSlots[1];
        p.setTilePosition(grunt.screenX - 150, grunt.screenY);
        x = grunt.screenX;
        assertTrue("the enemy strikes", bullet(1, 4000));
        assertTrue("after walking up", grunt.screenX < x - 20);
        Effect[] effects = (Effect[]) GameDriver.get("effectSlots");
        boolean hit = false;
        // Strikes in 100-ms bursts, at most 30, stopping as soon as the grunt falls; hit records
        // whether any effect slot was active after a strike.
        for (int i = 0; i < 30 && 0 == (grunt.flags & 2); i++) {
            GameDriver.hold(FIRE, 100);
            hit |= Arrays.stream(effects).anyMatch(e -> e.handler != null);
        }
        assertTrue("the enemy dies", 0 != (grunt.flags & 2));
        assertTrue("hit effects show", hit);
        assertTrue("and goes", until(() -> !grunt.isEnabled(), 5000));
        // With no enemy close, FIRE shoots instead of striking, so a player bullet appears.
        GameDriver.hold(FIRE, 100);
        assertTrue("the player shoots", bullet(p.ownerId, 500));
        // Unit 36 stays off until trigger 37's script switches it on.
        assertFalse(GameCanvas.actorSlots[36].isEnabled());
        walkInto(37); // the script switches on units 12, 36 and 40
        assertTrue(GameCanvas.actorSlots[36].isEnabled());
        quit();
    }

    @Test
    public void theDemoShowsTheBuyPromptAtAChapterEnd() {
        GameDriver.set("fullMode", Boolean.TRUE); // locked again, as without the key
        play(0);
        walkInto(42);
        assertTrue(until(() -> GameCanvas.currentState == 8, 5000));
        assertEquals(58, GameDriver.value("messageId"));
        Object game = GameDriver.get("midlet");
        // No release follows, because closing the prompt ends the MIDlet; the test then waits
        // until a different MIDlet, or none, is current.
        GameDriver.canvas().KEYPRESSED(NO); // close: the game ends
        assertTrue(until(() -> game != org.microemu.MIDletBridge.getCurrentMIDlet(), 5000));
    }

    /** Closes the shown messages, which hold the scripts. */
    static boolean closed() {
        GameDriver.closeMessages();
        return true;
    }

    /** Whether a bullet of this owner flies within the given time. */
    static boolean bullet(int owner, long ms) {
        int[][] bullets = (int[][]) GameDriver.get("bullets");
        // Fetches the bullet table once and rechecks that same array each frame, looking for any
        // used slot of this owner.
        return until(() -> Arrays.stream(bullets).anyMatch(b -> b[6] != -1 && b[5] == owner), ms);
    }

    static boolean until(BooleanSupplier condition, long ms) {
        // Tests the condition before each frame, so a condition already true returns at once; the
        // deadline is wall-clock time, and one frame is stepped per failed check.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); GameDriver.frames(1)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** The colour of a pixel on the emulator's screen. */
    static int pixel(int x, int y) {
        try {
            // The emulator context sits in a private field, read here through reflection.
            java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            org.microemu.EmulatorContext c = (org.microemu.EmulatorContext) f.get(org.microemu.MIDletBridge.getMicroEmulator());
            // The display image is an int pixel array, 320 pixels per row; the mask drops the
            // alpha byte.
            return ((org.microemu.device.j2se.J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getData()[y * 320 + x] & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
