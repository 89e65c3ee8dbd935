/*
 * Checks the party layer around minigames: the points each place adds to Display.totals, the final
 * standings after round ten and the mode 10 tier rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartyTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    // 9 pressed while 7 is held: the minigame ends with the order 0, 1, 2.
    static void skip() {
        // 7 goes down without a frame, so it is still held during both frames of the 9 press.
        Harness.canvas.keyPressed('7');
        Harness.press('9');
        Harness.canvas.keyReleased('7');
    }

    @Test
    public void resultsSkippedWithOkStillAddThePointsByPlace() {
        Harness.play(3);
        int[] before = (int[]) Display.totals.clone();
        GameFlow.endWithOrder(2, 0, 1);
        Harness.frames(8);
        Harness.press(Harness.FIRE);
        // First place adds 10, second 5 and third nothing, even when FIRE cuts the tally short.
        assertEquals(before[2] + 10, Display.totals[2]);
        assertEquals(before[0] + 5, Display.totals[0]);
        assertEquals(before[1], Display.totals[1]);
    }

    @Test
    public void finalStandingsAfterRoundTenStartANewParty() {
        Harness.play(10);
        skip();
        assertEquals(5, GameFlow.state);
        Harness.frames(60);
        Harness.press(Harness.FIRE);
        assertEquals(6, GameFlow.state);
        assertTrue(Display.totals[0] > 0);

        Harness.frames(70);
        assertEquals(6, GameFlow.state);
        // The standings stay up for 70 frames past the press and are gone within 10 more, when a
        // new party starts at round 0 with zero totals.
        Harness.frames(10);
        assertEquals(0, Display.round);
        assertEquals(0, Display.totals[0] + Display.totals[1] + Display.totals[2]);
        assertEquals(0, GameFlow.gameType);
        assertEquals(1, GameFlow.state);
    }

    @Test
    public void modeTenTierRisesAfterItsResults() {
        Harness.round(10);
        int tier = GameFlow.difficulty;
        assertTrue(tier >= 1 && tier < 4);
        skip();
        Harness.frames(60);
        Harness.round(10);
        assertEquals(tier + 1, GameFlow.difficulty);
    }
}
