import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: loads the game on its own thread, then runs the frame loop at about 15 frames
 * a second and turns the phone's keys into the masks that Display.isKeyDown reads.
 */
final class GameCanvas extends Canvas implements Runnable {

    // Saves that Display.saveProgress started and that have not finished yet.
    static int pendingSaves;
    private static boolean running = true;

    private final MIDlet midlet;

    GameCanvas(MIDlet midlet, javax.microedition.lcdui.Display display) {
        setFullScreenMode(true);
        GameFlow.canvas = this;
        this.midlet = midlet;
    }

    public final void run() {
        Display.load();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frame(now - last);
            last = now;
            long rest = 66 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // One frame: the round (or the open overlay), the next round when none is running, a repaint.
    final void frame(long elapsed) {
        synchronized (this) {
            step(elapsed);
        }
        repaint();
        serviceRepaints();
    }

    private void step(long elapsed) {
        Display.readKeys();
        if (GameFlow.overlay != null) {
            if (Display.isKeyDown(16416, 16416)) {
                GameFlow.closeOverlay();
            }
        } else if (!Display.idle) {
            GameFlow.tick(elapsed);
        }

        if (Display.idle) {
            int round = Display.round;
            GameFlow.gameType = round;
            GameFlow.humanControl = true;
            GameFlow.difficulty = round == 10 ? Display.tier() : 0;
            GameFlow.initRoundObjects();
            for (int i = 0; i < 2 * GameFlow.stageCount; i++) {
                GameFlow.updateStage(i);
            }
            GameFlow.setState(1);
        }

        Display.updateEffects();
    }

    protected final synchronized void paint(Graphics g) {
        if (Display.idle) {
            return;
        }

        GameFlow.draw(g);
        if (GameFlow.overlay != null) {
            GameFlow.clipToScreen(g);
            Display.drawLabelBox(g, GameFlow.overlay.id);
        }

        Display.drawEffects(g);
        Display.frameTick++;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == KEY_STAR) {
            Display.sound = !Display.sound;
        }
        Display.keyDown(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Display.keyUp(keyCode);
    }

    // The host pauses the MIDlet: the round waits behind the pause dialog.
    static void pause() {
        Display.stopMusic();
        Display.showDialog(17, false);
    }

    // The host destroys the MIDlet: the loop ends and the progress is written at once.
    static void destroy() {
        running = false;
        Display.writeProgress();
    }

    static void save() {
        Display.writeProgress();
        synchronized (GameCanvas.class) {
            pendingSaves--;
        }
    }
}
