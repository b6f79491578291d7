/*
 * Runs the menu tests in name order on one started game, and each test ends back at the main menu
 * (state 4) so the next one can start from there. Menu items are text ids, and GameDriver reads
 * screens, the cursor and settings from GameCanvas's static fields. The site-prompt test answers
 * yes last, because that ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Main menu, options, help, about, the site prompts and pause, started with the properties of
 * the shipped game.jad (MicroEmulator's --propertiesjad: the game reads them with getAppProperty
 * as from a JAD) and saves kept in memory. Confirming a site prompt ends the MIDlet: that test
 * runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMainMenu() {
        // The game starts once per JVM and later starts are ignored, so these options hold for
        // every test here.
        GameDriver.start("--propertiesjad", "game.jad", "--rms", "memory");
        GameDriver.toMainMenu();
    }

    @Test
    public void aboutShowsTheVersion() {
        GameDriver.choose(39);
        GameDriver.waitForState(5, 2000);
        String text = GameDriver.get("lines").toString();
        // The version comes from the JAD's properties and fills the %1 placeholder of the about
        // text; a leftover %1 would mean the placeholder was not filled.
        assertTrue(text, text.contains("1.0.0") && !text.contains("%1"));
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForState(4, 2000);
    }

    @Test
    public void helpOpensEachPageScrollsAndGoesBack() {
        GameDriver.choose(38);
        GameDriver.waitForState(17, 2000);
        int[] pages = GameDriver.items();
        assertArrayEquals(new int[] {25, 31, 32}, pages); // the demo's list when the site is set up
        for (int page : pages) {
            GameDriver.choose(page);
            GameDriver.waitForState(5, 2000);
            // Each page's title is the strings entry indexed by the page's item id.
            assertEquals(((String[]) GameDriver.get("strings"))[page], GameDriver.get("menuTitle"));
            if (page == 25) {
                // Only page 25 is tested for scrolling: DOWN moves the first shown line from 0 to
                // 1, and UP moves it back.
                GameDriver.press(GameDriver.DOWN);
                assertEquals(1, GameDriver.value("firstLine"));
                GameDriver.press(GameDriver.UP);
                assertEquals(0, GameDriver.value("firstLine"));
            }
            GameDriver.press(GameDriver.BACK);
            GameDriver.waitForState(17, 2000);
        }
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForState(4, 2000);
    }

    @Test
    public void mainMenuMovesAndSelects() {
        assertArrayEquals(new int[] {42, 45, 27, 38, 39, 24, 29}, GameDriver.items()); // demo: the buy item
        GameDriver.press(GameDriver.UP);
        assertEquals(6, GameDriver.value("cursor")); // wraps to the last item
        // From the last item, the first DOWN wraps 6 to 0, and the next two step to 1 and 2.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, GameDriver.value("cursor"));
        // SOFT_LEFT opens state 6, the same state that item 27 opens in the options test.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(6, 2000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForState(4, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(13, 2000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForState(4, 2000);
    }

    @Test
    public void optionsToggleSoundAndVibration() {
        GameDriver.choose(27);
        GameDriver.waitForState(6, 2000);
        assertArrayEquals(new int[] {35, 36}, GameDriver.items()); // sound off, as answered at the start
        // Each toggle replaces its item with the opposite one in place: 35 becomes 34 as soundOn
        // turns true, and 36 becomes 37 as vibrationOn turns false.
        GameDriver.choose(35);
        assertArrayEquals(new int[] {34, 36}, GameDriver.items());
        assertEquals(Boolean.TRUE, GameDriver.get("soundOn"));
        GameDriver.choose(36);
        assertArrayEquals(new int[] {34, 37}, GameDriver.items());
        assertEquals(Boolean.FALSE, GameDriver.get("vibrationOn"));
        GameDriver.press(GameDriver.BACK);
        GameDriver.waitForState(4, 2000);
    }

    @Test
    public void pauseStopsTheLoopAndSoundAndOpensThePlayMenu() throws Exception {
        MIDlet midlet = (MIDlet) GameDriver.get("midlet");
        // Turning sound on through the field lets the menu music start within a few frames.
        GameDriver.set("soundOn", Boolean.TRUE);
        GameDriver.frames(3);
        assertTrue(playing());
        Display.getDisplay(midlet).setCurrent(new Form("")); // hideNotify
        assertTrue(stopped());
        assertFalse(playing());
        Display.getDisplay(midlet).setCurrent(GameDriver.canvas()); // showNotify
        assertFalse(stopped());
        assertTrue(playing());
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(41);
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(midlet);
        // The key is pressed but never released, so the keysHeld check below shows that pausing
        // clears held keys.
        GameDriver.canvas().KEYPRESSED(GameDriver.RIGHT);
        app.pauseApp(); // as when the emulator's window is minimised
        assertArrayEquals((int[]) GameDriver.get("pauseMenuItems"), GameDriver.items());
        assertTrue(stopped());
        assertFalse("keys cleared", GameCanvas.keysHeld[1]);
        // Resuming restarts the loop but keeps the pause menu, and from there the main-menu item
        // asks for confirmation.
        app.startApp();
        assertFalse(stopped());
        GameDriver.choose(28); // main menu, confirmed
        GameDriver.waitForState(8, 2000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4, 5000);
    }

    /** Whether the loop stood still for 300 ms, after 100 ms to finish its frame. */
    private static boolean stopped() {
        // frameCount is a boxed Long, so equals compares the counts, not the objects.
        GameDriver.sleep(100);
        Object frame = GameDriver.get("frameCount");
        GameDriver.sleep(300);
        return frame.equals(GameDriver.get("frameCount"));
    }

    private static boolean playing() {
        // These tests treat slot 0 of players as the menu music; a slot that has not been created
        // yet counts as not playing.
        Player menuMusic = ((Player[]) GameDriver.get("players"))[0];
        return null != menuMusic && Player.STARTED == menuMusic.getState();
    }

    @Test
    public void sitePromptsShowAndConfirmingOpensTheUrl() {
        // A synchronised list, because the listener adds to it while this test reads it.
        final List<String> shown = new Vector<String>();
        // Headless's platformRequest reports the URL as an info message.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> shown.add(text));
        // Item 24 opens prompt 59 while the game still has fullMode set.
        GameDriver.choose(24);
        GameDriver.waitForState(8, 2000);
        assertEquals(59, GameDriver.value("messageId"));
        GameDriver.set("fullMode", Boolean.FALSE); // unlocked, by this test only
        GameDriver.press(GameDriver.SOFT_RIGHT); // no
        GameDriver.waitForState(4, 2000);
        // With fullMode off, the sixth item becomes 30 in place of 24, and its label is
        // moreGamesLabel.
        assertArrayEquals(new int[] {42, 45, 27, 38, 39, 30, 29}, GameDriver.items());
        assertEquals("More games", GameDriver.get("moreGamesLabel"));
        GameDriver.choose(30);
        GameDriver.waitForState(8, 2000);
        assertEquals(65, GameDriver.value("messageId"));
        GameDriver.canvas().KEYPRESSED(GameDriver.FIRE); // yes: the game ends
        // Polls for up to 5 s for the URL message from the emulator.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            GameDriver.sleep(50);
        }
        assertEquals("[MIDlet requests that the device handle the following URL: http://localhost/]", shown.toString());
    }
}
