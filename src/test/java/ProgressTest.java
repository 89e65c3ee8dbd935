/*
 * Checks that wins and unlock masks written to the in-memory record store come back through
 * Display.readProgress, and that a host pause waits for saving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void winSavedInTheRecordStoreIsReadBack() throws Exception {
        Harness.play(6);
        int wins = Display.wins[6];
        PartyTest.skip();
        // Saves run apart from the frames; this waits up to 2 s for pendingSaves to drop to 0.
        for (int i = 0; i < 100 && GameCanvas.pendingSaves > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, GameCanvas.pendingSaves);
        long seen = GameFlow.unlockedMask;
        int marked = GameFlow.unlockMask;

        // Clearing the fields first makes the asserts depend only on what readProgress loads.
        Display.wins[6] = 0;
        GameFlow.unlockedMask = 0;
        GameFlow.unlockMask = 0;
        Display.readProgress();
        assertEquals(wins + 1, Display.wins[6]);
        assertEquals(seen, GameFlow.unlockedMask);
        assertEquals(marked, GameFlow.unlockMask);
        assertEquals(1 << 6, marked & 1 << 6);
    }

    @Test
    public void hostPauseIsSkippedWhileASaveRuns() {
        Harness.play(0);
        GameCanvas.pendingSaves = 1;
        ((pacmanparty) MIDletBridge.getCurrentMIDlet()).pauseApp();
        // Reset before asserting so later tests can pause again.
        GameCanvas.pendingSaves = 0;
        assertNull(GameFlow.overlay);
    }
}
