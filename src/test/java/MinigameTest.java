/*
 * Drives single minigames at fixed 66 ms frames and checks how each ends, the places in
 * GameFlow.slotOrder, the piece boost and the HUD digits. Every test shares the static game state
 * started once by Harness and begins its own round through Harness.play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MinigameTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    private static int[] order() {
        return new int[] {GameFlow.slotOrder[0], GameFlow.slotOrder[1], GameFlow.slotOrder[2]};
    }

    @Test
    public void raceEndsWhenAllThreeReachTheFlag() {
        Harness.play(7);
        // 260 idle frames are about 17 s, and the race is still running while the human stands
        // still.
        Harness.frames(260);
        assertEquals(4, GameFlow.state);
        for (int i = 0; i < 40 && GameFlow.state == 4; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(5, GameFlow.state);
        assertTrue(GameFlow.timeLeftMs > 0);
        assertEquals(0, GameFlow.slotOrder[2]);
    }

    @Test
    public void knockedOutHumanLeavesTheCpusToTheTimer() {
        Harness.play(2);
        // 135 frames are about 8.9 s; the human is out but play keeps redrawing and timing for the
        // CPUs.
        Harness.frames(135);
        assertEquals(4, GameFlow.state);
        assertTrue(GameFlow.needRedraw);
        assertTrue(GameFlow.timerMs > 0);
        assertTrue(Harness.until(5, 50));
        assertEquals(0, GameFlow.slotOrder[2]);
        assertTrue(GameFlow.timeLeftMs > 15000);
    }

    @Test
    public void distanceRanksTheDistancesRunWhenTimeIsUp() {
        Harness.play(5);
        // Each press spends two frames, so mashing runs up to 600 frames, about 39.6 s.
        for (int i = 0; i < 300 && GameFlow.state == 4; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(5, GameFlow.state);
        assertTrue(GameFlow.timeLeftMs <= 0);
        assertEquals(0, GameFlow.slotOrder[0]);
    }

    @Test
    public void pieceDoublesTheSpeedForTwoSecondsAndRunsOut() {
        Harness.play(0);
        Harness.press(Harness.UP);
        assertEquals(2, Display.sprites[0].getValue());
        assertTrue(GameFlow.isSlotActive(0));
        int x = GameFlow.slotSprites[0].getX();
        Harness.press(Harness.FIRE);
        // One FIRE press moves a boosted sprite 12 pixels.
        assertEquals(12, GameFlow.slotSprites[0].getX() - x);

        // 31 frames are 2046 ms, past the two seconds of boost.
        Harness.frames(31);
        assertFalse(GameFlow.isSlotActive(0));
        Display.sprites[0].setValue(0);
        Harness.press(Harness.UP);
        assertFalse(GameFlow.isSlotActive(0));
        assertEquals(0, Display.sprites[0].getValue());

        GameFlow.endWithOrder(0, 1, 2);
        assertEquals(3, Display.sprites[0].getValue());
    }

    // Sheet 38 that keeps the frames drawn on it.
    static final class DigitSheet extends SpriteSheet {
        /**
         * Frame indexes less 18, in draw order, so each digit reads as its value.
         */
        final Vector frames = new Vector();

        DigitSheet() {
            super(38);
        }

        void drawFrame(Graphics g, int frame, int palette, int x, int y, int flags) {
            frames.addElement(new Integer(frame - 18));
        }
    }

    @Test
    public void hudNumbersComeOutDigitByDigit() {
        Harness.play(0);
        DigitSheet sheet = new DigitSheet();
        // Display.sheets is static and shared, so the real sheet goes back in finally even if
        // drawing throws.
        SpriteSheet kept = Display.sheets[38];
        Display.sheets[38] = sheet;
        Display.sprites[0].setValue(15);
        Display.sprites[1].setValue(0);
        Display.sprites[2].setValue(7);
        try {
            GameFlow.drawHud(Image.createImage(Display.width, Display.height).getGraphics(), 1205, 90, 3);
        } finally {
            Display.sheets[38] = kept;
        }
        // right-aligned, lowest digit first; per player its distance left, then its pieces
        int[] drawn = new int[sheet.frames.size()];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = ((Integer) sheet.frames.elementAt(i)).intValue();
        }
        // Distances 1205, 90, 3 and pieces 15, 0, 7 give 5,0,2,1 and 5,1; 0,9 and 0; 3 and 7, so
        // zero still draws one digit.
        assertArrayEquals(new int[] {5, 0, 2, 1, 5, 1, 0, 9, 0, 3, 7}, drawn);
    }
}
