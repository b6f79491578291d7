import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Sound follows the prompt and the options; progress is saved on exit and read back at the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressSoundTest {
    /**
     * The a_ and b_ prefixes fix the order: b goes on from the level that a leaves running.
     */
    @Test
    public void a_soundPlaysWhenOnAndNoneStartsWhenOff() {
        GameDriver.start();
        GameDriver.press(GameDriver.FIRE); // yes at the sound prompt
        GameDriver.waitForState(4, 15000);
        assertTrue("menu music", playing(0, 2000));
        GameDriver.choose(42);
        GameDriver.waitForState(13, 5000);
        GameDriver.choose(41);
        GameDriver.waitForState(9, 20000);
        GameDriver.closeBriefing();
        GameDriver.press(GameDriver.FIRE);
        assertTrue("shot sound", playing(5, 2000));
        GameDriver.press(GameDriver.SOFT_RIGHT); // pause menu
        GameDriver.choose(27); // options
        GameDriver.choose(34); // sound off
        // With ms 0 this is checked once, without waiting.
        assertFalse("all players stopped", playing(-1, 0));
        GameDriver.press(GameDriver.BACK);
        GameDriver.choose(26); // resume
        GameDriver.press(GameDriver.FIRE);
        // Any player starting within 500 ms would fail this.
        assertFalse("no sound starts", playing(-1, 500));
    }

    @Test
    public void b_progressIsSavedOnExitAndReadAtStart() throws Exception {
        // Pauses, goes to the main menu and confirms with FIRE.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.choose(28); // main menu
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(4, 5000);
        GameDriver.choose(27);
        GameDriver.choose(36); // vibration off
        GameDriver.press(GameDriver.BACK);
        ((String[]) GameDriver.get("storyNames"))[0] = "ANN";
        ((int[]) GameDriver.get("storyScores"))[0] = 77;
        ((String[]) GameDriver.get("survivalNames"))[4] = "BOB";
        ((int[]) GameDriver.get("survivalTimes"))[4] = 1500;
        ((int[]) GameDriver.get("chapterScores"))[2] = 900;
        ((boolean[]) GameDriver.get("eventShown"))[5] = true;
        // These edits and the vibration setting must survive the exit and the restart.
        GameDriver.set("chapter", 3);
        GameDriver.choose(29); // exit, then yes: the game saves and ends
        // KEYPRESSED without a release, because the loop ends with the exit.
        GameDriver.canvas().KEYPRESSED(GameDriver.FIRE);
        restart();
        assertEquals("ANN", ((String[]) GameDriver.get("storyNames"))[0]);
        assertEquals(77, ((int[]) GameDriver.get("storyScores"))[0]);
        assertEquals("BOB", ((String[]) GameDriver.get("survivalNames"))[4]);
        assertEquals(1500, ((int[]) GameDriver.get("survivalTimes"))[4]);
        assertEquals(900, ((int[]) GameDriver.get("chapterScores"))[2]);
        assertTrue(((boolean[]) GameDriver.get("eventShown"))[5]);
        assertEquals(3, GameDriver.get("chapter"));
        assertEquals(false, GameDriver.get("vibrationOn"));

        GameDriver.canvas().KEYPRESSED(GameDriver.BACK); // back at the sound prompt exits, saving again
        join();
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] record = store.getRecord(1);
        // After this change the game ignores the record and starts from its defaults, as the
        // checks below show.
        record[0] = 4; // another format
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        restart();
        // The defaults are chapter 0, a first story score of 5 and vibration on.
        assertEquals(0, GameDriver.get("chapter"));
        assertEquals(5, ((int[]) GameDriver.get("storyScores"))[0]);
        assertEquals(true, GameDriver.get("vibrationOn"));
    }

    /** Waits for the game's loop thread to end after an exit key. */
    private static void join() throws InterruptedException {
        // Finds the loop thread by its runLoop frame; each join waits at most 10 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if ("runLoop".equals(e.getMethodName())) {
                    t.join(10000);
                }
            }
        }
    }

    /** After an exit, the host starts the MIDlet again, as on a new run, and the game loads up to the sound prompt. */
    private static void restart() throws InterruptedException {
        join();
        // Static fields outlive the MIDlet in this JVM, so these are set back by hand.
        GameDriver.set("quitRequested", false); // a new run starts with the fields' first values
        GameDriver.set("vibrationOn", true);
        // -1 matches no state, so the wait below cannot pass on the old state 8.
        GameCanvas.currentState = -1;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        GameDriver.waitForState(8, 30000);
    }

    /** Whether sound i (any sound for -1) is playing at some moment within the given time. */
    private static boolean playing(int sound, long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while, so a time of 0 still checks once.
        do {
            Player[] players = (Player[]) GameDriver.get("players");
            for (int i = 0; i < players.length; i++) {
                if ((sound < 0 || sound == i) && null != players[i] && players[i].getState() == Player.STARTED) {
                    return true;
                }
            }
            // yield rather than sleep, so a sound that plays only briefly is less likely to be
            // missed.
            Thread.yield();
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
