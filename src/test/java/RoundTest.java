/*
 * Follows one round from start to the next round: the demo clock running, FIRE on the instructions
 * leading through the banner into play, mashing FIRE to finish, the 15 points added at results,
 * and FIRE moving on to round 1 and minigame 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoundTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void roundRunsFromItsDemoToItsResultsAndTheNextRound() {
        Harness.round(0);
        assertEquals(0, GameFlow.gameType);
        assertEquals(1, GameFlow.state);
        long demo = GameFlow.timeLeftMs;
        Harness.frames(10);
        assertTrue(GameFlow.timeLeftMs < demo);

        assertTrue(Harness.until(2, 120));
        // Seven frames pass on the instructions before FIRE, as in Harness.play.
        Harness.frames(7);
        Harness.press(Harness.FIRE);
        assertEquals(3, GameFlow.state);
        assertTrue(Harness.until(4, 100));

        int x = GameFlow.slotSprites[0].getX();
        Harness.press(Harness.FIRE);
        assertTrue(GameFlow.slotSprites[0].getX() > x);
        for (int i = 0; i < 200 && GameFlow.state == 4; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(5, GameFlow.state);

        int before = Display.totals[0] + Display.totals[1] + Display.totals[2];
        Harness.frames(60);
        // 10 + 5 + 0 points for the three places.
        assertEquals(before + 15, Display.totals[0] + Display.totals[1] + Display.totals[2]);
        Harness.press(Harness.FIRE);
        assertEquals(1, Display.round);
        assertEquals(1, GameFlow.gameType);
        assertEquals(1, GameFlow.state);
    }
}
