import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's headless command does,
 * then stops the canvas thread so that each test clocks the canvas's own frames itself.
 */
final class Harness {

    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;

    static GameCanvas canvas;

    static void start() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pacmanparty"});
        for (int i = 0; i < 200 && (GameFlow.canvas == null || Display.idle); i++) {
            Thread.sleep(50);
        }
        GameCanvas.destroy();
        Thread.sleep(300);
        canvas = GameFlow.canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame(66);
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.frame(66);
        canvas.keyReleased(keyCode);
        canvas.frame(66);
    }

    // Runs frames until GameFlow reaches the state; false when it does not within the frames.
    static boolean until(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameFlow.state != state; i++) {
            canvas.frame(66);
        }
        return GameFlow.state == state;
    }

    // Ends the running round; the next frame starts round `round` in its demo.
    static void round(int round) {
        GameFlow.overlay = null;
        Display.round = round;
        GameFlow.runPhases(-1);
        canvas.frame(66);
    }

    // Starts the round and goes through the demo, the instructions and the banner into play.
    static void play(int round) {
        round(round);
        until(2, 200);
        frames(7);
        press(FIRE);
        until(4, 200);
    }
}
