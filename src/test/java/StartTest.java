import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts in the emulator, loads its data, reaches the main menu and plays chapter 0. */
public class StartTest {
    @Test
    public void loadsReachesTheMenuAndStartsChapterZero() {
        GameDriver.start();
        // States in these waits: 3 intro, 4 main menu, 13 play menu, 9 in a chapter. Each wait
        // fails after its timeout in ms.
        assertEquals(56, ((Integer) GameDriver.get("messageId")).intValue()); // the sound prompt
        // The right soft key answers the sound prompt.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(3, 5000); // intro
        GameDriver.waitForState(4, 10000);
        GameDriver.choose(42); // play
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(41); // new game
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        assertEquals(0, ((Integer) GameDriver.get("missionId")).intValue());
        assertNotNull(GameCanvas.player);
        assertTrue(GameCanvas.player.isEnabled());
        // Taken before the hold, so the check below needs movement during 800 ms of RIGHT.
        int x = GameCanvas.player.pos[0];
        GameDriver.hold(GameDriver.RIGHT, 800);
        assertTrue("the player walks right", GameCanvas.player.pos[0] > x);
    }
}
