/*
 * Runs every mode as a three-lane run. setup paints an off-screen background with a gradient and
 * lane lines; start resets distances, speeds and timers; tick moves the runners each frame and
 * settles places or knock-outs; draw shows the background, finish marks, runners and HUD. Each
 * modeN method passes N to the shared method, and KINDS[N] picks a race, a knock-out, or kind
 * 32772, which places nobody during play and leaves the result to the time-up sortThree. All
 * runner state is in static arrays by slot, so start must run before tick and draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The eleven minigames. All of them share one: the three players' runners run left to right in
 * three lanes. Slot 0 is the human (one step an OK press in play, up uses a piece); slots 1 and 2
 * run at random speeds and use their pieces at random. The mode's kind (the message that
 * GameFlow.setupMode gives it) decides how the runners are placed.
 */
final class StageHandler {

    /**
     * Display.markStage raises its marks, and the progress record saves them.
     */
    static StageProgress stageProgress = new StageProgress();

    private static final int RACE = 32770;
    private static final int KNOCK_OUT = 32771;
    /**
     * Indexed by mode 0 to 10; for example, mode 1 is 32772 and mode 2 is a knock-out.
     */
    private static final int[] KINDS = {
        32770, 32772, 32771, 32771, 32771, 32772, 32771, 32770, 32770, 32771, 32772
    };
    /**
     * Pixels left free at each side of the track.
     */
    private static final int MARGIN = 12;
    /**
     * One step is 96/16 = 6 pixels per OK press, or 12 while a piece is active; other runners move
     * 10 to 19 sixteenths every frame.
     */
    private static final int HUMAN_STEP = 96;

    // Distances in 1/16 pixel.
    private static int lap;
    private static int[] run = new int[3];
    private static int[] speed = new int[3];
    // Placed (race) or out (knock-out).
    private static boolean[] off = new boolean[3];
    /**
     * How many runners have finished a race, 0 to 3; it also sets their run values.
     */
    private static int placed;
    // GameFlow.timeLeftMs at which a piece stops doubling the speed, and at the next knock-out.
    private static long[] boostEnd = new long[3];
    private static long nextKnockMs;

    private static int laneY(int slot) {
        // For example, height 208 puts the lanes at 94, 123 and 153, since slot * height is
        // divided by 7 after multiplying.
        return Display.height / 2 - 10 + slot * Display.height / 7;
    }

    private static void setup(int mode) {
        GameFlow.stageCount = 1;
        // One stage per mode: sheet 24 + mode, 24 to 34, with palette mode & 7.
        GameFlow.stageIds[0] = 24 + mode;
        GameFlow.stageOffsets[0] = mode & 7;
        // A new image each setup; GameFlow.graphics draws into it for the lane lines below.
        GameFlow.background = Image.createImage(Display.width, Display.height);
        GameFlow.graphics = GameFlow.background.getGraphics();
        // mode << 19 adds to the red of the top colour; mode 2 gives 0x302080.
        GameFlow.drawGradientRect(GameFlow.graphics, 0x202080 + (mode << 19), 0x000010);
        GameFlow.graphics.setColor(0x606060);
        for (int i = 0; i < 3; i++) {
            int character = GameFlow.slotIndices[i] << 2;
            // These are the runners on the track, separate from Display.sprites, which only supply
            // the piece count; both use the same iconTable lookup.
            GameFlow.slotSprites[i] = new Sprite(1, GameFlow.iconTable[character]);
            GameFlow.slotSprites[i].palette = (byte) GameFlow.iconTable[character + 3];
            GameFlow.graphics.fillRect(MARGIN, laneY(i) + 7, Display.width - 2 * MARGIN, 1);
        }
    }

    private static void enter(int mode) {
        // Display.playSound only stores the id 70 + mode.
        Display.playSound(70 + mode);
    }

    private static void start(int mode) {
        // Thirty seconds. Knock-outs come when 22, 14 and 6 seconds are left, since nextKnockMs
        // drops by 8000 each time.
        GameFlow.timeLeftMs = 30000L;
        nextKnockMs = 22000L;
        lap = (Display.width - 2 * MARGIN) << 4;
        placed = 0;
        for (int i = 0; i < 3; i++) {
            run[i] = 0;
            off[i] = false;
            // Masking the sign bit keeps the remainder at 0 to 9, so the speed is 10 to 19. Mode
            // 10 adds difficulty * 4, so tier 4 gives 26 to 35.
            speed[i] = 10 + (Display.random.nextInt() & 0x7FFFFFFF) % 10;
            if (mode == 10) {
                speed[i] += GameFlow.difficulty << 2;
            }
            // Target 0 makes the runner visible again after a knock-out's -1, and restarts its
            // animation.
            GameFlow.slotSprites[i].setTarget(0);
            // Places every runner at the start line before the first tick.
            place(i);
        }
    }

    private static void place(int slot) {
        // A runner still in wraps round the track with run % lap; a placed or knocked-out runner
        // stands at the finish x.
        int x = off[slot] ? lap : run[slot] % lap;
        GameFlow.slotSprites[slot].setPosition(MARGIN + (x >> 4), laneY(slot));
    }

    // Hidden (-1) for a runner that is out, 0 for one that is placed.
    private static int distanceLeft(int mode, int slot) {
        if (off[slot]) {
            return KINDS[mode] == RACE ? 0 : -1;
        }
        // Minus binds tighter than >>, so this is the pixels left in the current lap: lap 2432 and
        // run 1000 give 1432 >> 4 = 89.
        return lap - run[slot] % lap >> 4;
    }

    private static void tick(int mode) {
        // Outside state 4, runners with a random speed still move, but the human gets no step and
        // nothing is placed, boosted or knocked out.
        boolean play = GameFlow.state == 4;
        int kind = KINDS[mode];
        for (int i = 0; i < 3; i++) {
            // The clock counts down, so a boost ends 2 seconds after it began, when timeLeftMs
            // falls to boostEnd.
            if (GameFlow.isSlotActive(i) && GameFlow.timeLeftMs <= boostEnd[i]) {
                GameFlow.deactivateSlot(i);
            }
            if (off[i]) {
                continue;
            }

            int step = speed[i];
            // In a demo, slot 0 runs at its random speed like the others.
            if (i == 0 && !GameFlow.isDemo()) {
                step = play && Display.isKeyDown(32, 32) ? HUMAN_STEP : 0;
            }

            if (GameFlow.isSlotActive(i)) {
                step <<= 1;
            } else if (play && (i == 0 ? Display.isKeyDown(2, 2)
                    : (Display.random.nextInt() & 0x7FFFFFFF) % 60 == 0) && GameFlow.activateSlot(i)) {
                Display.sprites[i].setValue(Display.sprites[i].getValue() - 1);
                boostEnd[i] = GameFlow.timeLeftMs - 2000L;
            }

            run[i] += step;
            // Only races place a runner when it crosses the finish; other kinds keep adding to run
            // and wrap round.
            if (kind == RACE && play && run[i] >= lap) {
                // placed runners keep their order for a time-up sortThree
                run[i] = lap + 3 - placed++;
                off[i] = true;
                GameFlow.pushSlot(i);
            }
            place(i);
        }

        if (!play) {
            return;
        }

        if (kind == RACE && placed == 3) {
            GameFlow.endGame();
        } else if (kind == KNOCK_OUT && GameFlow.timeLeftMs <= nextKnockMs) {
            nextKnockMs -= 8000L;
            if (knockOut() == 1) {
                knockOut();
                GameFlow.endGame();
            }
        }

        if (GameFlow.state == 4 && GameFlow.timeLeftMs <= 0L) {
            // In a race, every runner still in has run below lap here, since any crossing this
            // tick was already placed, so the placed values stay above theirs.
            GameFlow.sortThree(run[0], run[1], run[2]);
        }
    }

    // Puts the runner furthest behind out; returns how many are left in.
    private static int knockOut() {
        int last = -1;
        int left = 0;
        for (int i = 0; i < 3; i++) {
            if (!off[i]) {
                left++;
                // A strict < sends a tie out in the lower slot.
                if (last == -1 || run[i] < run[last]) {
                    last = i;
                }
            }
        }

        off[last] = true;
        // Target -1 makes Sprite.draw skip the runner.
        GameFlow.slotSprites[last].setTarget(-1);
        GameFlow.popSlot(last);
        return left - 1;
    }

    private static void draw(int mode, Graphics g) {
        // Once the human is out of a knock-out, only GameFlow's background is drawn.
        if (KINDS[mode] == KNOCK_OUT && off[0]) {
            GameFlow.drawBackground(g);
            return;
        }

        g.drawImage(GameFlow.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 3; i++) {
            // A finish mark on each lane at the pixel where the lap ends.
            Display.sheets[24 + mode].drawFrameAt(g, 0, MARGIN + (lap >> 4), laneY(i), 0);
        }

        // The order is refreshed before the slots are drawn in it.
        GameFlow.computeOrder();
        for (int i = 0; i < 3; i++) {
            GameFlow.drawSlot(g, GameFlow.order[i]);
        }

        // Pixels left for each slot, with 0 for a placed runner and -1 for one knocked out.
        GameFlow.drawHud(g, distanceLeft(mode, 0), distanceLeft(mode, 1), distanceLeft(mode, 2));
        GameFlow.drawHint(g, 16);
    }

    private static void exit(int mode) {
        Display.stopMusic();
    }

    /**
     * Each mode's six entry points differ only in the number they pass to the shared method.
     */
    static void mode0Setup() {
        setup(0);
    }

    static void mode0Enter() {
        enter(0);
    }

    static void mode0Start() {
        start(0);
    }

    static void mode0Tick() {
        tick(0);
    }

    static void mode0Draw(Graphics g) {
        draw(0, g);
    }

    static void mode0Exit() {
        exit(0);
    }

    static void mode1Setup() {
        setup(1);
    }

    static void mode1Enter() {
        enter(1);
    }

    static void mode1Start() {
        start(1);
    }

    static void mode1Tick() {
        tick(1);
    }

    static void mode1Draw(Graphics g) {
        draw(1, g);
    }

    static void mode1Exit() {
        exit(1);
    }

    static void mode2Setup() {
        setup(2);
    }

    static void mode2Enter() {
        enter(2);
    }

    static void mode2Start() {
        start(2);
    }

    static void mode2Tick() {
        tick(2);
    }

    static void mode2Draw(Graphics g) {
        draw(2, g);
    }

    static void mode2Exit() {
        exit(2);
    }

    static void mode3Setup() {
        setup(3);
    }

    static void mode3Enter() {
        enter(3);
    }

    static void mode3Start() {
        start(3);
    }

    static void mode3Tick() {
        tick(3);
    }

    static void mode3Draw(Graphics g) {
        draw(3, g);
    }

    static void mode3Exit() {
        exit(3);
    }

    static void mode4Setup() {
        setup(4);
    }

    static void mode4Enter() {
        enter(4);
    }

    static void mode4Start() {
        start(4);
    }

    static void mode4Tick() {
        tick(4);
    }

    static void mode4Draw(Graphics g) {
        draw(4, g);
    }

    static void mode4Exit() {
        exit(4);
    }

    static void mode5Setup() {
        setup(5);
    }

    static void mode5Enter() {
        enter(5);
    }

    static void mode5Start() {
        start(5);
    }

    static void mode5Tick() {
        tick(5);
    }

    static void mode5Draw(Graphics g) {
        draw(5, g);
    }

    static void mode5Exit() {
        exit(5);
    }

    static void mode6Setup() {
        setup(6);
    }

    static void mode6Enter() {
        enter(6);
    }

    static void mode6Start() {
        start(6);
    }

    static void mode6Tick() {
        tick(6);
    }

    static void mode6Draw(Graphics g) {
        draw(6, g);
    }

    static void mode6Exit() {
        exit(6);
    }

    static void mode7Setup() {
        setup(7);
    }

    static void mode7Enter() {
        enter(7);
    }

    static void mode7Start() {
        start(7);
    }

    static void mode7Tick() {
        tick(7);
    }

    static void mode7Draw(Graphics g) {
        draw(7, g);
    }

    static void mode7Exit() {
        exit(7);
    }

    static void mode8Setup() {
        setup(8);
    }

    static void mode8Enter() {
        enter(8);
    }

    static void mode8Start() {
        start(8);
    }

    static void mode8Tick() {
        tick(8);
    }

    static void mode8Draw(Graphics g) {
        draw(8, g);
    }

    static void mode8Exit() {
        exit(8);
    }

    static void mode9Setup() {
        setup(9);
    }

    static void mode9Enter() {
        enter(9);
    }

    static void mode9Start() {
        start(9);
    }

    static void mode9Tick() {
        tick(9);
    }

    static void mode9Draw(Graphics g) {
        draw(9, g);
    }

    static void mode9Exit() {
        exit(9);
    }

    static void mode10Setup() {
        setup(10);
    }

    static void mode10Enter() {
        enter(10);
    }

    static void mode10Start() {
        // Only for mode 10 does start add GameFlow.difficulty to the runners' speeds.
        start(10);
    }

    static void mode10Tick() {
        tick(10);
    }

    static void mode10Draw(Graphics g) {
        draw(10, g);
    }

    static void mode10Exit() {
        exit(10);
    }
}
