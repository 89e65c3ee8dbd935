/*
 * Checks what stops the round clock and what brings it back: the right soft key and host pauses
 * open dialog 17, leaving through exitToMenu opens dialog 19, and the '*' sound switch freezes
 * play until pressed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void rightSoftKeyPausesThePlayUntilOk() {
        Harness.play(0);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(17, GameFlow.overlay.id);
        long time = GameFlow.timeLeftMs;
        Harness.frames(10);
        // An unchanged GameFlow.timeLeftMs after 10 frames shows the clock is frozen while the
        // dialog is open.
        assertEquals(time, GameFlow.timeLeftMs);
        Harness.press(Harness.FIRE);
        assertNull(GameFlow.overlay);
        Harness.frames(10);
        assertTrue(GameFlow.timeLeftMs < time);
        assertEquals(4, GameFlow.state);
    }

    @Test
    public void hostPauseOpensTheDialogAndTheSameGameComesBack() {
        Harness.play(0);
        pacmanparty midlet = (pacmanparty) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        assertEquals(17, GameFlow.overlay.id);
        // The host pause also stops the music, which reads as -1.
        assertEquals(-1, Display.music);
        midlet.startApp();
        // startApp must resume the same canvas rather than build a new one, and put it back on
        // screen.
        assertSame(Harness.canvas, GameFlow.canvas);
        assertSame(Harness.canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
        Harness.press(Harness.FIRE);
        assertNull(GameFlow.overlay);
        assertEquals(4, GameFlow.state);
    }

    @Test
    public void overlayOpenedToLeaveEndsTheRoundWhenClosed() {
        Harness.play(4);
        GameFlow.humanControl = false;
        GameFlow.exitToMenu();
        assertEquals(19, GameFlow.overlay.id);
        Harness.press(Harness.FIRE);
        // Closing dialog 19 goes back to state 1, the demo, of the same minigame 4.
        assertNull(GameFlow.overlay);
        assertEquals(4, GameFlow.gameType);
        assertEquals(1, GameFlow.state);
    }

    @Test
    public void soundSwitchStopsTheRoundUntilSwitchedBack() {
        Harness.play(0);
        Harness.press('*');
        long time = GameFlow.timeLeftMs;
        Harness.frames(10);
        assertEquals(time, GameFlow.timeLeftMs);
        Harness.press('*');
        Harness.frames(10);
        assertTrue(GameFlow.timeLeftMs < time);
    }

    @Test
    public void nineWhileSevenIsHeldEndsTheMinigameInOrder() {
        Harness.play(8);
        // The skip ranks slots in their number order, so slot 0 wins.
        PartyTest.skip();
        assertEquals(5, GameFlow.state);
        assertEquals(0, GameFlow.slotOrder[0]);
        assertEquals(1, GameFlow.slotOrder[1]);
        assertEquals(2, GameFlow.slotOrder[2]);
    }
}
