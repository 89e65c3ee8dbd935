/*
 * Counts the loops of one animation. update adds a tick each frame and ends a loop every delay
 * ticks, and isFinished turns true once the loops reach count. A target of -1 means stopped: the
 * sprite never finishes and draws nothing. Position, palette and value are kept for the owner to
 * draw and read.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An animated figure on a sheet of Display.sheets. The placeholder art has one frame an
 * animation, so animation a shows frame a and one loop lasts delay frames.
 */
final class Sprite {

    int imageIndex;
    byte palette;

    private int delay;
    private int target = -1;
    private int ticks;
    private int loops;
    private int count = 1;
    private int x;
    private int y;
    private int value;

    Sprite(int delay, int imageIndex) {
        this.delay = delay;
        this.imageIndex = imageIndex;
    }

    void setTarget(int animation) {
        target = animation;
        start();
    }

    void start() {
        ticks = 0;
        loops = 0;
    }

    void update() {
        // For example, with delay 1 and count 8 each update ends a loop, so isFinished is true
        // after the eighth.
        if (target != -1 && ++ticks >= delay) {
            ticks = 0;
            loops++;
        }
    }

    void setCount(int loopCount) {
        count = loopCount;
    }

    boolean isFinished() {
        return target != -1 && loops >= count;
    }

    void advance() {
        // Restarts the loop count without resetting ticks.
        loops = 0;
    }

    void setDelay(int frames) {
        delay = frames;
    }

    int getFrameIndex() {
        return target;
    }

    int getScale() {
        return 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    int getValue() {
        return value;
    }

    void setValue(int value) {
        this.value = value;
    }

    void setValueFrom(int value) {
        this.value = value;
    }

    /**
     * True once the value reaches 0 or drops below it.
     */
    boolean isBlocked() {
        return value <= 0;
    }

    void draw(Graphics g) {
        if (target != -1 && Display.sheets[imageIndex] != null) {
            Display.sheets[imageIndex].drawFrame(g, target, palette, x, y, 0);
        }
    }
}
