/*
 * Answers the exit prompt (message 50) first with no and then with yes, checking the record store
 * after each answer: no saves nothing, while yes writes one record and ends the game.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Exit asks first; "no" returns to the menu, "yes" saves and ends the MIDlet (a JVM of its own). */
public class ExitTest {
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        GameDriver.start("--rms", "memory");
        GameDriver.toMainMenu();
        GameDriver.choose(29);
        GameDriver.waitForState(8, 2000);
        assertEquals(50, ((Integer) GameDriver.get("messageId")).intValue());
        GameDriver.press(GameDriver.SOFT_RIGHT); // no
        GameDriver.waitForState(4, 2000);
        String store = RecordStore.listRecordStores()[0]; // opened empty at the start
        assertEquals(0, records(store));
        Object game = GameDriver.get("midlet");
        GameDriver.choose(29);
        GameDriver.waitForState(8, 2000);
        // Only the key press is sent: yes ends the loop, so the frame waits inside press would
        // only run out their time.
        GameDriver.canvas().KEYPRESSED(GameDriver.FIRE); // yes
        // Polls up to 100 times 50 ms, that is 5 s, until the game is no longer the current
        // MIDlet.
        for (int i = 0; i < 100 && game == org.microemu.MIDletBridge.getCurrentMIDlet(); i++) {
            GameDriver.sleep(50);
        }
        assertEquals(org.microemu.app.launcher.Launcher.class, org.microemu.MIDletBridge.getCurrentMIDlet().getClass());
        assertEquals(1, records(store));
    }

    private static int records(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getNumRecords();
        } finally {
            records.closeRecordStore();
        }
    }
}
