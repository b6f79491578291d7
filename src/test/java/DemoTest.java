/*
 * Starts the game without the JAD's properties and begins story play. It checks that the demo
 * deadline lies about 90 s after frameTime, then moves it to 1 s ahead and follows the game from
 * the level to message 58, and on to the game closing itself about 5 s later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Without the key the game is a demo: play ends in the buy prompt, which closes the game (a JVM of its own). */
public class DemoTest {
    @Test
    public void playEndsAtTheDemoDeadlineInTheBuyPrompt() {
        GameDriver.start("--rms", "memory");
        GameDriver.toMainMenu();
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(41);
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        long deadline = (Long) GameDriver.get("demoDeadline");
        assertEquals(90000, deadline - (Long) GameDriver.get("frameTime"), 5000);
        GameDriver.set("demoDeadline", (Long) GameDriver.get("frameTime") + 1000); // 90 s, shortened
        GameDriver.sleep(500);
        // Half a second in, the shortened deadline has not passed, so play is still in state 9.
        assertEquals(9, GameCanvas.currentState);
        GameDriver.waitForState(8, 3000);
        assertEquals(58, ((Integer) GameDriver.get("messageId")).intValue());
        Object game = GameDriver.get("midlet");
        long shown = System.currentTimeMillis();
        // Polls every 50 ms, for at most 8 s, until the emulator's current MIDlet is no longer the
        // game.
        while (game == org.microemu.MIDletBridge.getCurrentMIDlet() && System.currentTimeMillis() < shown + 8000) {
            GameDriver.sleep(50);
        }
        long closed = System.currentTimeMillis() - shown;
        assertTrue("closed after its 5 s: " + closed, closed > 4500 && closed < 7000);
    }
}
