/*
 * Holds all shared engine state as statics, with the helpers that act on it. load must run first,
 * after GameFlow.canvas is set: it sizes the screen, reads the labels, builds the 41 placeholder
 * sheets, derives the HUD layout from sheet 38's digits, makes the three player sprites and reads
 * the saved record. Key events from the canvas go into bit masks that readKeys freezes once a
 * frame for isKeyDown. The party plays rounds 0 to 10 and adds points into totals. Progress goes
 * into one record that writeProgress and readProgress keep in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The engine: screen, keys, text, placeholder art, the three players, the party, the saved
 * progress, sound and overlays, all as statics that GameFlow, StageHandler and GameCanvas share.
 */
final class Display {

    // --- Screen ---
    static int width;
    /**
     * Set by load from the canvas; all layouts below are computed from width and height.
     */
    static int height;
    /**
     * True on screens narrower than 176 pixels.
     */
    static boolean compact;
    static Random random = new Random();
    /**
     * GameCanvas.paint raises it once for each painted frame.
     */
    static int frameTick;

    // --- Keys ---
    static int lastKey = -1;
    /**
     * The last key code that keyDown saw, or -1; readKeys moves it into lastKey.
     */
    private static int nextKey = -1;
    /**
     * Bits of the keys down now; keyDown sets them and keyUp clears them.
     */
    private static long held;
    /**
     * Bits of the keys that went down since the last readKeys, collected on the event thread;
     * keyUp never clears them, so a tap shorter than a frame still counts.
     */
    private static long pressed;
    /**
     * The frame's copy of pressed, which isKeyDown reads.
     */
    private static long pressedNow;

    // --- Text ---
    static int lineHeight;
    /**
     * Lines that placePanel laid out.
     */
    static int lineCount;
    /**
     * How many of those lines fit in the panel's height.
     */
    static int maxLines;
    private static Font font;
    /**
     * Label text by id, filled by readText; a missing id stays null, and label turns that into "".
     */
    private static String[] labels = new String[256];
    /**
     * The wrapped lines that drawTextLines draws.
     */
    private static Vector panel = new Vector();

    // --- Art and players ---
    static SpriteSheet[] sheets;
    /**
     * The three players' sprites by slot, made in load.
     */
    static Sprite[] sprites;
    // Mode 10 per tier: {points, plays}, and the results animation {normal, compact}.
    static int[][] scoreTable = {{5, 1}, {10, 2}, {15, 3}, {20, 4}, {25, 5}};
    static int[][] tierAnimations = {{66, 18}, {66, 18}, {67, 19}, {68, 20}, {69, 21}};
    /**
     * When false, tier() raises a tier of 0 to 1, so row 0 of scoreTable is reached only with the
     * bonus.
     */
    static boolean hasBonus;
    /**
     * Up to eight running pointer effects; startPointer reuses an empty or finished entry.
     */
    private static Sprite[] effects = new Sprite[8];

    // --- Soft keys ---
    private static Vector messages = new Vector();
    private static int cursor;
    /**
     * When not 0, these replace the soft key labels that drawSoftKeys is given; clearScene sets
     * both back to 0.
     */
    private static int leftMessage;
    private static int rightMessage;

    // --- Party ---
    static int round;
    /**
     * Party points by player slot; finishRound adds to them and updateTimer clears them.
     */
    static int[] totals = new int[3];
    private static int standingFrames;

    // --- Progress ---
    static int[] wins = new int[11];
    private static int resultMode;
    private static boolean humanWon;
    private static boolean othersWon;

    // --- Sound ---
    static boolean sound = true;
    /**
     * Id of the sound asked for last, or -1 after stopMusic.
     */
    static int music = -1;

    // --- Round and screens ---
    // No round is running: the canvas starts the next.
    static boolean idle = true;
    static int screenId;
    static int menuId;
    static boolean locked;
    static int[] pendingIds = new int[1];
    static int layer;

    // Loads text, placeholder art, the three players and the saved progress.
    static void load() {
        // GameCanvas's constructor sets GameFlow.canvas, so load has to be called after the canvas
        // exists.
        width = GameFlow.canvas.getWidth();
        height = GameFlow.canvas.getHeight();
        compact = width < 176;
        readText();
        // Must come before GameFlow.textHeight is copied from lineHeight below.
        setFont(0);

        sheets = new SpriteSheet[41];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new SpriteSheet(i);
        }

        GameFlow.digitWidths = new int[12];
        for (int i = 0; i < 12; i++) {
            // Frames 18 to 29 of sheet 38; with the placeholder art each is 8 pixels wide.
            GameFlow.digitWidths[i] = sheets[38].measureWidth(18 + i, 0);
        }

        // With the placeholder 10-pixel digits: distanceDy = -(5 + 1) = -6, piecesDy = 6 and
        // hudAnimY = lineHeight + 2 + 6 + 10.
        int digitHeight = sheets[38].measureHeight(18, 0);
        GameFlow.textHeight = lineHeight;
        // For example, a 176-pixel screen gives 35-pixel HUD slots.
        GameFlow.hudSlotWidth = width / 5;
        GameFlow.distanceDx = GameFlow.hudSlotWidth;
        GameFlow.piecesDx = GameFlow.hudSlotWidth;
        GameFlow.distanceDy = -(digitHeight / 2 + 1);
        GameFlow.piecesDy = digitHeight / 2 + 1;
        GameFlow.hudAnimY = GameFlow.textHeight + 2 + GameFlow.piecesDy + digitHeight;

        Sprite[] players = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            // Each character takes four iconTable entries from slotIndices[i] << 2: entry 0 is the
            // sheet, entry 2 the starting value that StageHandler lowers by one for each piece
            // used, and entry 3 the palette.
            int character = GameFlow.slotIndices[i] << 2;
            players[i] = new Sprite(1, GameFlow.iconTable[character]);
            players[i].palette = (byte) GameFlow.iconTable[character + 3];
            players[i].setValue(GameFlow.iconTable[character + 2]);
        }
        // sprites is assigned only after all three entries are built, before the slots are set up.
        sprites = players;

        for (int i = 0; i < 3; i++) {
            GameFlow.initSlot(i, GameFlow.slotIndices[i]);
        }
        // Comes last, because the saved record overwrites the unlock masks, wins, stage marks and
        // sound setting.
        readProgress();
    }

    // --- Keys: fire 1 << 5, soft keys 1 << 14 and 1 << 13, up 1 << 1, 9 1 << 9, 7 1L << 55 ---

    private static long maskOf(int keyCode) {
        // Any other code gives 0, so its mask changes nothing, while keyDown still records it in
        // nextKey.
        switch (keyCode) {
            case -5:
                return 1L << 5;
            case -6:
                return 1L << 14;
            case -7:
                return 1L << 13;
            case -1:
                return 1L << 1;
            case Canvas.KEY_NUM9:
                return 1L << 9;
            case Canvas.KEY_NUM7:
                return 1L << 55;
            default:
                return 0L;
        }
    }

    /**
     * Runs on the event thread; it shares the class lock with readKeys so that a frame never sees
     * half an update.
     */
    static synchronized void keyDown(int keyCode) {
        pressed |= maskOf(keyCode);
        held |= maskOf(keyCode);
        nextKey = keyCode;
    }

    static synchronized void keyUp(int keyCode) {
        // Only held is cleared, so a press that is already collected survives until readKeys.
        held &= ~maskOf(keyCode);
    }

    // Takes the keys pressed since the last frame as this frame's.
    static synchronized void readKeys() {
        // GameCanvas.step calls this once at the start of each frame, so every check in that frame
        // sees the same keys.
        pressedNow = pressed;
        pressed = 0L;
        lastKey = nextKey;
        nextKey = -1;
    }

    // A key of mask pressedMask went down since the last frame and a key of mask heldMask is down.
    static boolean isKeyDown(long pressedMask, long heldMask) {
        // pressedNow is ORed into held, so with equal masks, as in GameCanvas's isKeyDown(16416,
        // 16416) for fire (32) or the left soft key (16384), a key that went down and up again
        // within the frame still counts.
        return (pressedNow & pressedMask) != 0L && ((held | pressedNow) & heldMask) != 0L;
    }

    // --- Text ---

    private static void readText() {
        // A missing resource gives a null stream, and the exception it causes leaves every label
        // null. A line whose id is not a number, or is 256 or more, throws and ends the reading
        // there.
        try {
            InputStream in = Display.class.getResourceAsStream("/text.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();

            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                // The last line may have no newline; it then ends at the text's end.
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                int space = text.indexOf(' ', start);
                // Needs at least one id character before the space, and the space must be on this
                // line; other lines are skipped.
                if (space > start && space < end) {
                    // trim drops the \r of CRLF files as well as padding.
                    labels[Integer.parseInt(text.substring(start, space))] = text.substring(space + 1, end).trim();
                }
                start = end + 1;
            }
        } catch (Exception e) {
            // the labels stay empty
        }
    }

    /**
     * Ids outside 0 to 255 throw.
     */
    static String label(int id) {
        return labels[id] == null ? "" : labels[id];
    }

    static char[] textKey(String s) {
        return s.toCharArray();
    }

    static int widthOf(char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    /**
     * Whatever the id, the default font is used, and lineHeight follows its height.
     */
    static void setFont(int id) {
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
    }

    // The text in lines: split at \n and where it grows wider than width, at a space where one is.
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int lineEnd = text.indexOf('\n', start);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }

            int end = lineEnd;
            // Shortens the slice until it fits, cutting back to the last space, or else by one
            // character. It stops at one character, so a glyph wider than width still makes
            // progress. For example, "ab cd" where only "ab" fits: the space at 2 gives the line
            // "ab".
            while (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            lines.addElement(text.substring(start, end));

            if (end < lineEnd) {
                // Skips the space at the break, so the next line, "cd" in the example, does not
                // start with it.
                start = text.charAt(end) == ' ' ? end + 1 : end;
            } else if (lineEnd < text.length()) {
                start = lineEnd + 1;
            } else {
                // An empty text returns one empty line, and a text ending in \n adds an empty last
                // line, so a missing label still counts as one line.
                return lines;
            }
        }
    }

    // MIDP's drawString refuses VCENTER (2), so that anchor is centred by hand.
    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // For example, with lineHeight 16 and y 100, the text is drawn with its top at 92.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // white with a dark shadow, readable on light boxes too
        g.setColor(0);
        // The shadow is drawn first, one pixel right and down, so the white text covers it.
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }

    static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, label(id), x, y, anchor);
    }

    static int lineCountFor(int id, int width) {
        return wrap(label(id), width).size();
    }

    // The text in lines inside the box: centred with anchor 3, else from its top left.
    static void drawTextIn(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        Vector lines = wrap(new String(text), w);
        // Anchor 3 is HCENTER | VCENTER. The block is centred as a whole: h 64 with two lines of
        // 16 gives y += 16. More lines than fit give a negative shift, so the text starts above
        // the box.
        if (anchor == 3) {
            x += w / 2;
            y += (h - lines.size() * lineHeight) / 2;
        }
        for (int i = 0; i < lines.size(); i++) {
            // Any anchor other than 3 draws from the top left.
            drawString(g, (String) lines.elementAt(i), x, y + i * lineHeight,
                    anchor == 3 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawWrapped(Graphics g, int id, int x, int y, int w, int h, int line, int anchor) {
        drawTextIn(g, textKey(label(id)), x, y, w, h, anchor);
    }

    // Lays the labels out as the panel text that drawTextLines draws.
    static void placePanel(int count, int[] ids, int w, int h) {
        // A new Vector each call, so the last panel's lines are dropped.
        panel = new Vector();
        for (int i = 0; i < count; i++) {
            Vector lines = wrap(label(ids[i]), w);
            for (int j = 0; j < lines.size(); j++) {
                panel.addElement(lines.elementAt(j));
            }
        }
        lineCount = panel.size();
        // For example, h 100 with lineHeight 16 fits 6 lines; drawTextLines leaves out the rest.
        maxLines = h / lineHeight;
    }

    static void drawTextLines(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i < lineCount && i < maxLines; i++) {
            drawString(g, (String) panel.elementAt(i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawTextArea(Graphics g, int x, int y, int w, int h, boolean scroll) {
        drawTextLines(g, x, y, w, h);
    }

    // Lays out the instructions of the current mode.
    static void showWindow(int w, int h, boolean flag) {
        // The label id is 120 plus the mode, so mode 10 uses 130.
        GameFlow.showPanel(120 + GameFlow.gameType, w, h);
    }

    // --- Art ---

    // A translucent fill.
    static void drawPanel(Graphics g, int x, int y, int w, int h, int argb) {
        // Returns before new int[w], which a negative w would make throw; a zero or negative h
        // draws no rows.
        if (w <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < h; i++) {
            // One row array is reused for every line; processAlpha true blends each pixel with
            // what is below it.
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
    }

    static void drawBorder(Graphics g) {
        g.setColor(0xFFFFFF);
        // drawRect covers w + 1 by h + 1 pixels, so width - 1 and height - 1 keep the outline on
        // screen.
        g.drawRect(0, 0, width - 1, height - 1);
    }

    static void drawSoftKeys(Graphics g, int left, int right) {
        int y = height - 2 - lineHeight;
        // & 0x7FFF drops bit 15 of a message; for example, 32770 shows label 2.
        drawText(g, leftMessage != 0 ? leftMessage & 0x7FFF : left, 2, y, Graphics.TOP | Graphics.LEFT);
        drawText(g, rightMessage != 0 ? rightMessage & 0x7FFF : right, width - 2, y, Graphics.TOP | Graphics.RIGHT);
    }

    // A box in the middle of the screen with the label in it.
    static void drawLabelBox(Graphics g, int id) {
        // A box four-fifths as wide as the screen and four lines tall, centred; a 176-pixel screen
        // gives w 140 at x 18.
        int w = width * 4 / 5;
        int h = lineHeight * 4;
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        GameFlow.drawBox(g, x, y, w, h, -863941878);
        drawTextIn(g, textKey(label(id)), x, y, w, h, 3);
    }

    static void drawInterrupted(Graphics g) {
        GameFlow.clipToScreen(g);
        g.setColor(0);
        // The screen is cleared to black before the box with label 196 is drawn over it.
        g.fillRect(0, 0, width, height);
        drawLabelBox(g, 196);
    }

    // --- Soft keys: a message m is a soft key with label m & 0x7FFF ---

    static void beginScene() {
        repaint();
    }

    static void endScene() {
        repaint();
    }

    static void clearScene() {
        // Also drops both soft key overrides, so drawSoftKeys goes back to the labels it is
        // passed.
        messages.removeAllElements();
        leftMessage = 0;
        rightMessage = 0;
    }

    static void addMessage(int message) {
        messages.addElement(new Integer(message));
    }

    static void resetCursor() {
        cursor = 0;
    }

    // side 1: the left soft key, -1: the right one.
    static void setMessage(int message, int side) {
        // Any side other than 1 sets the right soft key.
        if (side == 1) {
            leftMessage = message;
        } else {
            rightMessage = message;
        }
    }

    static void flushScene() {
        repaint();
    }

    // --- Pointers: short effects on sheet 10 ---

    static int startPointer(int x, int y) {
        // Takes the first empty or finished entry and returns its index, or -1 when all eight are
        // running. With delay 1 and count 8 the effect finishes after eight updateEffects calls,
        // which is eight frames.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == null || effects[i].isFinished()) {
                effects[i] = new Sprite(1, 10);
                effects[i].setTarget(0);
                effects[i].setCount(8);
                effects[i].setPosition(x, y);
                return i;
            }
        }
        return -1;
    }

    static void drawPointer(int id, int x, int y) {
        // Only moves the effect; an id of -1 is ignored.
        if (id >= 0 && effects[id] != null) {
            effects[id].setPosition(x, y);
        }
    }

    static boolean isPointerDone(int id) {
        // An id of -1 reports not done, while a cleared entry reports done.
        return id >= 0 && (effects[id] == null || effects[id].isFinished());
    }

    static void clearPointers() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
    }

    /**
     * GameCanvas.step calls this every frame, with or without an overlay.
     */
    static void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].update();
            }
        }
    }

    static void drawEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            // Finished effects stay in the array until reused or cleared, but they are not drawn.
            if (effects[i] != null && !effects[i].isFinished()) {
                effects[i].draw(g);
            }
        }
    }

    // --- Party: round r plays mode r, 0 to 10 ---

    static boolean isLastRound() {
        return round >= 10;
    }

    static void advanceRound() {
        round++;
    }

    // Mode 10's tier: its stages marked, 1 to 4 without the bonus.
    static int tier() {
        // The cap keeps the result a valid row of scoreTable: a value of 7 gives 4, and 0 without
        // the bonus gives 1. GameCanvas also uses it as round 10's difficulty.
        int tier = StageHandler.stageProgress.getStars(1);
        if (tier > 4) {
            tier = 4;
        }
        if (tier == 0 && !hasBonus) {
            tier = 1;
        }
        return tier;
    }

    // Adds the points of each player's results row to its party total.
    static void finishRound() {
        for (int place = 0; place < 3; place++) {
            // Places 0, 1 and 2 get 10, 5 and 0 points; slotOrder[place] is the slot that receives
            // them. In mode 10 every place gets the same tier points.
            int points = 10 - 5 * place;
            if (GameFlow.gameType == 10) {
                points = scoreTable[tier()][0];
            }
            totals[GameFlow.slotOrder[place]] += points;
        }
    }

    static void addScore(int points) {
        // Only slot 0's total grows.
        totals[0] += points;
    }

    // The final standings: label 195 and the three totals, best first.
    static void drawStandings(Graphics g) {
        int w = width * 4 / 5;
        int h = lineHeight * 5;
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        GameFlow.drawBox(g, x, y, w, h, -1270077420);
        drawText(g, 195, width / 2, y + lineHeight / 2, Graphics.TOP | Graphics.HCENTER);

        boolean[] shown = new boolean[3];
        // Repeatedly picks the highest total not yet shown; a strict > gives ties to the lower
        // slot. For totals {5, 20, 20} the order is slot 1, slot 2, slot 0.
        for (int rank = 0; rank < 3; rank++) {
            int best = -1;
            for (int i = 0; i < 3; i++) {
                if (!shown[i] && (best == -1 || totals[i] > totals[best])) {
                    best = i;
                }
            }
            shown[best] = true;

            // The rows sit 1.5, 2.5 and 3.5 lines down the five-line box, below the title at half
            // a line.
            int rowY = y + lineHeight * (rank * 2 + 3) / 2;
            sheets[sprites[best].imageIndex].drawFrame(g, 0, sprites[best].palette, x + w / 3, rowY + lineHeight / 2, 0);
            drawString(g, (rank + 1) + ". " + totals[best], x + w / 2, rowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Counts the frames of the final standings; after 75 a new party starts.
    static void updateTimer() {
        // At the canvas's 66 ms frame, 75 calls take about five seconds; after that round and
        // totals go back to 0.
        if (++standingFrames >= 75) {
            standingFrames = 0;
            round = 0;
            for (int i = 0; i < 3; i++) {
                totals[i] = 0;
            }
        }
    }

    // --- Progress: the record store "progress" holds one record ---

    static void setResultMode(int mode) {
        resultMode = mode;
    }

    static void setHumanWon(boolean won) {
        humanWon = won;
    }

    static void setOthersWon(boolean won) {
        othersWon = won;
    }

    static void recordWin(int mode) {
        // Modes outside 0 to 10 throw.
        wins[mode]++;
    }

    // Marks mode 10's stage played, and the stages below it, which lead to it.
    static void markStage(int stage) {
        // For example, stage 2 raises marks 0, 1 and 2 by one each.
        for (int i = 0; i <= stage; i++) {
            StageHandler.stageProgress.marks[i]++;
        }
    }

    static void saveProgress() {
        synchronized (GameCanvas.class) {
            // The count is raised before the thread starts, and GameCanvas.save lowers it after
            // writing.
            GameCanvas.pendingSaves++;
        }
        new Thread(new GameRunnable()).start();
    }

    /**
     * Static synchronized, so it holds the same lock as the key methods; key events wait while a
     * record is written.
     */
    static synchronized void writeProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order is a long, an int, 11 win ints, one int per stage mark and a
            // boolean; readProgress must read in exactly this order.
            out.writeLong(GameFlow.unlockedMask);
            out.writeInt(GameFlow.unlockMask);
            for (int i = 0; i < wins.length; i++) {
                out.writeInt(wins[i]);
            }
            int[] marks = StageHandler.stageProgress.marks;
            for (int i = 0; i < marks.length; i++) {
                out.writeInt(marks[i]);
            }
            out.writeBoolean(sound);
            byte[] record = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the progress stays as last written
        }
    }

    static synchronized void readProgress() {
        try {
            // Creating the store when it is missing gives zero records, so nothing is read. A
            // short record throws partway, and fields read before that keep their new values.
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameFlow.unlockedMask = in.readLong();
                GameFlow.unlockMask = in.readInt();
                for (int i = 0; i < wins.length; i++) {
                    wins[i] = in.readInt();
                }
                int[] marks = StageHandler.stageProgress.marks;
                for (int i = 0; i < marks.length; i++) {
                    marks[i] = in.readInt();
                }
                sound = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // no progress yet
        }
    }

    // --- Sound: no sound files ship, so the current sound is only kept ---

    static boolean soundEnabled() {
        return sound;
    }

    static void playSound(int id) {
        // With sound off, the current id stays as it is.
        if (sound) {
            music = id;
        }
    }

    static void playEffect(int id) {
        playSound(id);
    }

    static void stopMusic() {
        music = -1;
    }

    // --- Overlays ---

    static void showDialog(int id, boolean leave) {
        showOverlay(id, leave, false);
    }

    static void showOverlay(int id, boolean leave, boolean flag) {
        // Replaces any overlay that is already open.
        GameFlow.overlay = new Overlay(id, leave, flag);
    }

    // Closes the open overlay; one opened to leave ends the round.
    static void removeOverlay() {
        Overlay closed = GameFlow.overlay;
        // The overlay is cleared before runPhases(-1) runs for one opened to leave.
        GameFlow.overlay = null;
        if (closed != null && closed.leave) {
            GameFlow.runPhases(-1);
        }
    }

    static boolean hasOverlay() {
        return GameFlow.overlay != null;
    }

    // --- Round loading: placeholder sheets for the mode ---

    static void setIdle(boolean noRound) {
        // While true, GameCanvas.step skips GameFlow.tick and starts the current round, and paint
        // draws nothing.
        idle = noRound;
    }

    static void addStageFrame(int id, boolean first, boolean last) {
        // A fresh placeholder, so any paletteIndex set earlier on this sheet is lost.
        sheets[id] = new SpriteSheet(id);
    }

    static void addStageTile(int id, int offset, boolean first, boolean last) {
        // drawFrameAt uses this value as the palette, masked to one of the eight colours.
        sheets[id].paletteIndex = (short) offset;
    }

    // --- Screens: each change repaints ---

    private static void repaint() {
        // Does nothing until GameCanvas has set the canvas.
        if (GameFlow.canvas != null) {
            GameFlow.canvas.repaint();
        }
    }

    static void setLayer(int top) {
        // Stores the top layer and then repaints.
        layer = top;
        repaint();
    }

    static void refreshPanel() {
        repaint();
    }

    static void refreshDisplay() {
        repaint();
    }

    static void refreshView() {
        repaint();
    }

    static void flushDisplay() {
        repaint();
    }

    static void updateMenu() {
        repaint();
    }

    static void clearHighlight() {
        repaint();
    }
}
