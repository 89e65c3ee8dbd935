import javax.microedition.lcdui.Graphics;

/**
 * Placeholder art: no images ship, so every frame of a sheet is a flat rectangle in the colour
 * of its palette, 4x4 on sheet 37, 8x10 on sheet 38 and 12x12 elsewhere, drawn centred.
 */
class SpriteSheet {

    private static final int[] COLOURS = {
        0xFFFF00, 0xFF2020, 0x20FFFF, 0xFFB8FF, 0xFFFFFF, 0x2121DE, 0x20C020, 0xFFB852
    };

    short paletteIndex;
    final int[] frameSize;
    final int[] frameLengths = new int[128];

    SpriteSheet(int id) {
        if (id == 37) {
            frameSize = new int[] {4, 4};
        } else if (id == 38) {
            frameSize = new int[] {8, 10};
        } else {
            frameSize = new int[] {12, 12};
        }

        for (int i = 0; i < frameLengths.length; i++) {
            frameLengths[i] = 1;
        }
    }

    int measureWidth(int frame, int palette) {
        return frameSize[0];
    }

    int measureHeight(int frame, int palette) {
        return frameSize[1];
    }

    void drawFrame(Graphics g, int frame, int palette, int x, int y, int flags) {
        g.setColor(COLOURS[palette & 7]);
        g.fillRect(x + frameLeft(frame), y + frameTop(frame), frameSize[0], frameSize[1]);
    }

    void drawFrameAt(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, paletteIndex, x, y, flags);
    }

    int frameIndexFor(int animation, int scale) {
        return animation;
    }

    int frameLeft(int frame) {
        return -frameSize[0] / 2;
    }

    int frameTop(int frame) {
        return -frameSize[1] / 2;
    }

    // The one part of a frame covers it whole, so it stands at the frame's own corner.
    int frameOffsetX(int frame, int part) {
        return 0;
    }

    int frameOffsetY(int frame, int part) {
        return 0;
    }
}
