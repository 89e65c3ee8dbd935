/*
 * Runs one round of a three-slot game as a static state machine, shared through static fields with
 * Display, StageHandler and the per-mode hooks that gameType selects. tick advances the current
 * state (1 demo, 2 instructions, 3 countdown banner, 4 play, 5 results, 6 standings), and draw
 * paints the matching screen over the mode's own drawing. pushSlot and popSlot build the finishing
 * order in slotOrder while slots are placed. Once slot 0 is placed, a timer fills in the remaining
 * places, and endGame or endWithOrder then switches to the results. A round needs initRoundObjects
 * before resetMode or setState(1), because both touch the marker sprites it allocates, and
 * clearRound (directly or via runPhases) releases them again. lockFrames works both as a short
 * input lock and as the grow-in animation for every framed box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameFlow {

    // --- Core references ---
    static GameCanvas canvas;
    static Overlay overlay;
    static Overlay banner;

    // --- Round state ---
    private static int selectedCount;
    /**
     * Slots placed from the front by pushSlot, 0 to 3. It never passes 3 because pushSlot ignores
     * calls once all places are taken.
     */
    private static int queuedCount;
    /**
     * Input-lock countdown. resetLock sets it to 6, decrementLock lowers it to -1 and stops there,
     * and isInputLocked is true only while it is above 0. drawAnimatedBox scales boxes by the same
     * value, so a box reaches full size on the frame input unlocks.
     */
    private static int lockFrames;
    private static byte phase;
    /**
     * When false, exitToMenu shows an overlay instead of tearing the round down, and savePieces
     * and assignSlotSpeeds are skipped. Every sprite value also restarts from 1, and the results
     * rows omit their labels and values.
     */
    static boolean humanControl;
    /**
     * Frames to skip before demo or play logic runs. State 3 rewrites it on every countdown frame,
     * so play opens with the value left from the last of those frames.
     */
    private static int pauseFrames;

    /**
     * Mode index 0 to 10 that selects the StageHandler hooks. runPhases sets it to -1, which every
     * switch on it treats as no mode.
     */
    public static int gameType;
    /**
     * One bit per mode, set by setState(2) when its instructions open and read by isModeLocked. It
     * is separate from unlockMask, which records completions.
     */
    public static long unlockedMask;
    /**
     * Round state read by tick and draw: 1 demo (isDemo), 2 instructions (isShowingInstructions),
     * 3 countdown, 4 play, 5 results (isOver), 6 standings. setState assigns it together with its
     * entry actions.
     */
    public static int state;

    /**
     * stageIds[0..stageCount-1] name the sheets that updateStage loads and clearRound releases.
     * stageOffsets gives each of them an offset for the tile pass, and both arrays hold at most 10
     * entries.
     */
    static int stageCount;
    static int[] stageIds = new int[10];
    static int[] stageOffsets = new int[10];
    /**
     * Per-slot started flag. activateSlot sets it; popSlot, deactivateSlot, endWithOrder and
     * setState(3) clear it. While it is set, drawSlot adds a marker and updateIcon uses the second
     * icon frame group.
     */
    static boolean[] slotActive = new boolean[3];
    /**
     * Created by initRoundObjects with null entries. drawSlot and computeOrder dereference all
     * three entries, and the play timer dereferences entries 1 and 2.
     */
    static Sprite[] slotSprites;
    /**
     * One marker per slot, alive only between initRoundObjects and clearRound; tick null-checks it
     * for that reason.
     */
    private static Sprite[] markers;
    /**
     * Slot indices sorted top to bottom by computeOrder; orderDone holds its per-pass picked
     * flags.
     */
    static int[] order;
    static boolean[] orderDone;
    static int xCursor;
    static int yCursor;

    /**
     * Outside mode 10, difficulty 1 sends a finished round straight to exitToMenu and stops
     * popSlot from starting the timer. In mode 10 it offsets the unlock bit instead.
     */
    static int difficulty;
    static int counter;
    /**
     * Milliseconds left on the clock. It is 6000 when the demo starts and is reduced by each
     * unpaused tick in states 1 and 4; it is shown in whole seconds.
     */
    static long timeLeftMs;
    /**
     * Finish countdown, -1 when off. resetTimer sets it to 4000, and play fills in the remaining
     * places once it drops below 1000, about three seconds later.
     */
    static long timerMs;
    /**
     * Selects which of two texts drawBackground shows. It is set when slot 0 is popped, when the
     * timer restarts and when results or standings begin, and cleared by resetMode and
     * setState(2).
     */
    static boolean needRedraw;
    /**
     * Countdown for the start banner, -1 when off. The value 3999 marks the first frame: tick
     * turns it into 3998 without subtracting elapsed, and drawGame draws nothing for it.
     */
    private static long bannerMs;
    private static Sprite bannerSprite;
    /**
     * Vertical position of the countdown digit. It is reset to Display.height (off the bottom)
     * whenever the banner stops.
     */
    private static int bannerY;

    static Image background;
    static Graphics graphics;
    static int slotWidth;
    static int distanceDx;
    static int distanceDy;
    /**
     * hudSlotWidth centres each HUD entry on its column, and textHeight + 2 is the HUD row pitch.
     * hudAnimY pushes the top-edge timer label down while sound is enabled.
     */
    static int hudSlotWidth;
    static int textHeight;
    static int hudAnimY;

    /**
     * Offsets from a HUD entry's position. piecesD* places the sprite value and flash kind 0;
     * distanceD* places the caller's value and flash kind 1.
     */
    static int piecesDx;
    static int piecesDy;
    /**
     * Pixel widths used by drawNumber: indices 0 to 9 are digits, 10 is the minus frame and 11 is
     * the other sign frame.
     */
    static int[] digitWidths;

    /**
     * HUD icon per slot, created lazily by initSlot and positioned each frame by drawSlots.
     */
    static Sprite[] iconSprites = new Sprite[3];
    /**
     * Per slot, two flash amounts (kind 0 and kind 1, chosen by addFlash's flag) and their
     * remaining milliseconds. An amount of 0 means no flash is showing.
     */
    private static short[][] flashTimers = new short[3][2];
    private static int[][] flashMs = new int[3][2];
    /**
     * Two per slot, at slot*2 and slot*2+1, matching flash kinds 0 and 1 in drawSlots.
     */
    private static Sprite[] buttonSprites = new Sprite[6];

    /**
     * Results reveal progress: resultRows counts the rows shown (0 to 3), and frameCounter runs 0
     * to 15 within a row. The values 3 and 15 together mean the reveal is complete.
     */
    private static int resultRows;
    private static int frameCounter;
    /**
     * Handles from Display.startPointer for effects on the results screen, -1 when none.
     * drawRoundResults drops a handle once isPointerDone reports it finished.
     */
    private static int pickA;
    private static int pickB;
    private static int pickC;
    private static int pickD;

    static boolean soundOn;
    /**
     * One bit per completed mode; mode 10 uses bit 10 + difficulty. isUnlockedAt reads it with the
     * same layout.
     */
    static int unlockMask;
    static int variant;
    static byte firstOption;
    static byte secondOption;
    static byte thirdOption;
    static byte fourthOption;
    private static int boxColor;

    /**
     * Sprite values stored by the previous savePieces, where 0 means nothing is saved. clearRound
     * resets every entry to 0.
     */
    static int[] lastPieces = new int[3];
    /**
     * Finishing order by place: slotOrder[0] holds the slot that came first. pushSlot fills it
     * from the front, popSlot from the back, and endWithOrder overwrites all three places.
     */
    static int[] slotOrder = {0, 0, 0};
    /**
     * Character index, a row of iconTable, for each slot position.
     */
    static int[] slotIndices = {0, 1, 2};

    // Four characters: sheet id, 0, pieces at start, palette.
    static final int[] iconTable = {
        20, 0, 3, 0,
        21, 0, 3, 1,
        22, 0, 3, 2,
        23, 0, 3, 3
    };

    /**
     * Fill colours for drawTextPanel, indexed by boxColor (0 to 5).
     */
    private static int[] boxColors = {
        -1272962944, -1272946656, -1268768736, -1272954784, -1270857696, -1270865824
    };

    // drawNumber's digit by the top four bits of its product; a 5 lands on 7 or 8
    private static char[] digitTable = {
        0, 1, 0, 2, 3, 0, 4, 5, 5, 6, 0, 7, 8, 0, 9, 0
    };

    /**
     * Starts the finish countdown. tick acts on it in state 4 after 3000 ms have run down.
     */
    static void resetTimer() {
        timerMs = 4000;
        needRedraw = true;
    }

    /**
     * Eliminates a slot; the caller must not pop more than three per round, since selectedCount
     * would then index -1. Example with three in play: popSlot(2) stores at slotOrder[2], then
     * popSlot(0) stores at slotOrder[1]. Only slot 0 outside the demo restarts the timer, and only
     * while other slots remain and difficulty is not 1.
     */
    static void popSlot(int slot) {
        slotActive[slot] = false;
        selectedCount--;
        slotOrder[selectedCount] = slot;

        if (slot == 0 && !isDemo()) {
            needRedraw = true;
            if (selectedCount > 0 && difficulty != 1) {
                resetTimer();
            }
        }
    }

    /**
     * Places a slot in the next front position; calls after the third are ignored. Slot 0 starts
     * the timer only when it takes first or second place, never the last.
     */
    static void pushSlot(int slot) {
        if (queuedCount >= 3) {
            return;
        }

        slotOrder[queuedCount] = slot;
        queuedCount++;

        if (slot == 0 && queuedCount < 3) {
            resetTimer();
        }
    }

    /**
     * Switches to results; a second call is ignored once state is 5. Outside mode 10 with
     * difficulty 1 it leaves to the menu instead. resetSlots and assignSlotSpeeds both read
     * slotOrder, so the order must be final before this runs.
     */
    static void endGame() {
        if (gameType != 10 && difficulty == 1) {
            exitToMenu();
        } else if (!isOver()) {
            resetSlots();
            assignSlotSpeeds();
            initDisplay();
            setState(5);
        }
    }

    /**
     * Works like endGame, but first stops every slot. When results will show, it also replaces all
     * three places with the given slots.
     */
    static void endWithOrder(int first, int second, int third) {
        for (int i = 0; i < 3; i++) {
            slotActive[i] = false;
        }

        if (gameType != 10 && difficulty == 1) {
            exitToMenu();
        } else if (!isOver()) {
            slotOrder[0] = first;
            slotOrder[1] = second;
            slotOrder[2] = third;

            resetSlots();
            assignSlotSpeeds();
            initDisplay();
            setState(5);
        }
    }

    /**
     * Rebuilds the scene with message 32773 as its only message and flushes it at once.
     */
    private static void initDisplay() {
        Display.beginScene();
        Display.clearScene();
        Display.addMessage(32773);
        Display.resetCursor();
        Display.setMessage(32773, 1);
        Display.endScene();
        Display.flushScene();
    }

    /**
     * Runs only with humanControl. In mode 10, every place gets its delay and count from
     * scoreTable at the star tier, and then first place's count is forced to 1. In the other
     * modes, first place gets delay 10, second place 5, and third place is left unchanged.
     */
    static void assignSlotSpeeds() {
        if (humanControl) {
            if (gameType == 10) {
                int tier;
                // Stars are capped at 4, and without the bonus a tier of 0 becomes 1, so the tier
                // stays within scoreTable rows 0 to 4. The same rule is repeated in resetSlots and
                // drawRoundResults.
                if ((tier = StageHandler.stageProgress.getStars(1)) > 4) {
                    tier = 4;
                }

                if (!Display.hasBonus) {
                    if (tier == 0) {
                        tier++;
                    }
                }

                // Example: tier 2 with slotOrder {2,0,1} gives sprites 2, 0 and 1 the delay
                // scoreTable[2][0]; sprite 2 then has its count set to 1.
                for (int i = 0; i < 3; i++) {
                    int slot = slotOrder[i];

                    Display.sprites[slot].setDelay(Display.scoreTable[tier][0]);
                    Display.sprites[slot].setCount(Display.scoreTable[tier][1]);
                    if (i == 0) {
                        Display.sprites[slot].setCount(1);
                    }
                }
            } else {
                int first = slotOrder[0];
                Display.sprites[first].setDelay(10);
                int second = slotOrder[1];
                Display.sprites[second].setDelay(5);
            }
        }
    }

    /**
     * Prepares the results screen. It sets each sprite's animation target by place, restores each
     * sprite's starting value, and resets the reveal, pointers, lock and finish timer.
     */
    static void resetSlots() {
        // Place targets: first place 66 (18 when compact), second place 1, third place 15 (6 when
        // compact).
        int firstTarget = 66;
        int secondTarget = 15;
        if (Display.compact) {
            firstTarget = 18;
            secondTarget = 6;
        }

        int i;
        if (humanControl && gameType == 10) {
            int tier;
            if ((tier = StageHandler.stageProgress.getStars(1)) > 4) {
                tier = 4;
            }

            if (humanControl) {
                if (!Display.hasBonus) {
                    if (tier == 0) {
                        tier++;
                    }
                }
            }

            // In mode 10 with humanControl, all three sprites share the tier's animation, taken
            // from the compact or normal column.
            int compactIndex = Display.compact ? 1 : 0;
            int target = Display.tierAnimations[tier][compactIndex];
            Display.sprites[0].setTarget(target);
            Display.sprites[1].setTarget(target);
            Display.sprites[2].setTarget(target);
        } else {
            for (i = 0; i < 3; i++) {
                int slot = slotOrder[i];
                if (i == 0) {
                    Display.sprites[slot].setTarget(firstTarget);
                } else if (i == 1) {
                    Display.sprites[slot].setTarget(1);
                } else {
                    Display.sprites[slot].setTarget(secondTarget);
                }
            }
        }

        // Values are reset by slot position, not by place: sprite i takes column 2 (starting
        // count) of character slotIndices[i].
        for (i = 0; i < 3; i++) {
            int slot = slotIndices[i];
            Display.sprites[i].setValue(iconTable[(slot << 2) + 2]);
        }

        // Restarting the lock makes drawRoundResults grow its box again and delays the first row
        // until 6 frames have passed.
        resetLock();
        resultRows = 0;
        frameCounter = 0;
        pickA = -1;
        pickB = -1;
        pickC = -1;
        pickD = -1;
        timerMs = -1;
    }

    /**
     * Runs on each results frame. After the lock expires, frameCounter climbs to 15 once per row;
     * each time it gets there a row is added and the counter restarts. On the third row
     * finishRound runs and pointer D starts, so a full reveal takes 45 unlocked frames.
     */
    static void updateResults() {
        if (!isInputLocked()) {
            if (resultRows < 3 && ++frameCounter == 15) {
                if (++resultRows < 3) {
                    frameCounter = 0;
                } else {
                    Display.finishRound();
                    pickD = Display.startPointer(Display.width / 2, Display.height / 2);
                }
            }
        }

        // Frame 7 is when drawRoundResults has widened the current row to full width
        // (panelWidth*7/7), so pointers A and B start as row 0 completes and pointer C as row 1
        // completes.
        if (frameCounter == 7) {
            if (resultRows == 0) {
                pickA = Display.startPointer(Display.width / 2, Display.height / 2);
                pickB = Display.startPointer(Display.width / 2, Display.height / 2);
            } else if (resultRows == 1) {
                pickC = Display.startPointer(Display.width / 2, Display.height / 2);
            }
        }

        // Sprites animate in place order, and an animation that has finished moves on to its next
        // step.
        for (int i = 0; i < 3; i++) {
            int slot = slotOrder[i];
            Display.sprites[slot].update();
            if (Display.sprites[slot].isFinished()) {
                Display.sprites[slot].advance();
            }
        }

        // The first confirm skips the reveal. It calls finishRound only if fewer than 3 rows were
        // shown, so finishRound runs once whichever way the reveal ends. A confirm after the
        // reveal goes to standings on the last round or to the menu otherwise, except on screen
        // 80, and always advances the round.
        if (Display.isKeyDown(16416, 16416)) {
            if (isInputLocked()
                    || (resultRows != 3 || frameCounter != 15)) {
                if (resultRows < 3) {
                    Display.finishRound();
                }
                lockFrames = 0;
                resultRows = 3;
                frameCounter = 15;
                Display.clearPointers();
            } else {
                if (Display.screenId != 80) {
                    if (Display.isLastRound()) {
                        setState(6);
                    } else {
                        exitToMenu();
                    }
                }

                Display.advanceRound();
            }
        }
    }

    /**
     * Carries values from one round to the next. A slot with a saved value gets
     * setValueFrom(saved), and slot 0 also adds its gain since the save to the score; then the
     * current value is stored. Example: slot 0 saved 3, now 5 → addScore(2). Right after
     * clearRound, the first call only stores values.
     */
    static void savePieces() {
        int i;
        for (i = 0; i < 3; i++) {
            if (lastPieces[i] != 0) {
                if (i == 0) {
                    Display.addScore(Display.sprites[i].getValue() - lastPieces[i]);
                }

                Display.sprites[i].setValueFrom(lastPieces[i]);
            }

            lastPieces[i] = Display.sprites[i].getValue();
        }
    }

    /**
     * Allocates the round's markers and order arrays, then runs the mode's setup hook. It must run
     * before resetMode, which touches every marker. savePieces runs before the setup hook.
     */
    static void initRoundObjects() {
        slotSprites = new Sprite[3];
        markers = new Sprite[3];

        for (int i = 0; i < 3; i++) {
            markers[i] = new Sprite(1, 10);
        }

        order = new int[3];
        orderDone = new boolean[3];

        if (humanControl) {
            savePieces();
        }

        switch (gameType) {
            case 0:
                StageHandler.mode0Setup();
                break;
            case 1:
                StageHandler.mode1Setup();
                break;
            case 2:
                StageHandler.mode2Setup();
                break;
            case 3:
                StageHandler.mode3Setup();
                break;
            case 4:
                StageHandler.mode4Setup();
                break;
            case 5:
                StageHandler.mode5Setup();
                break;
            case 6:
                StageHandler.mode6Setup();
                break;
            case 7:
                StageHandler.mode7Setup();
                break;
            case 8:
                StageHandler.mode8Setup();
                break;
            case 9:
                StageHandler.mode9Setup();
                break;
            case 10:
                StageHandler.mode10Setup();
                break;
            default:
                break;
        }

        // Without humanControl, every sprite restarts from 1 after the setup hook.
        if (!humanControl) {
            for (int i = 0; i < 3; i++) {
                Display.sprites[i].setValueFrom(1);
            }
        }
    }

    /**
     * Loads stage assets in two passes over one index. Stages 0 to stageCount-1 add frames, and
     * stageCount to 2*stageCount-1 add tiles for the same ids with their offsets; any other value
     * does nothing. The flags mark the first and last item of each pass. Example: stageCount 3,
     * stage 4 → tile for stageIds[1] at stageOffsets[1], neither first nor last.
     */
    static void updateStage(int stage) {
        if (stage == 0) {
            Display.setIdle(false);
        }

        if (stage >= 0 && stage < stageCount) {
            Display.addStageFrame(stageIds[stage], stage == 0, stage == stageCount - 1);
        } else if (stage >= stageCount && stage < 2 * stageCount) {
            int offsetIndex = stage - stageCount;
            int offset = stageOffsets[offsetIndex];
            Display.addStageTile(stageIds[offsetIndex], offset, stage == stageCount, stage == 2 * stageCount - 1);
        }
    }

    /**
     * Resets the per-round counters and the banner, then calls the mode's enter hook (unless
     * skipEnter) followed by its start hook. markers must already exist.
     */
    static void resetMode(boolean skipEnter) {
        selectedCount = 3;
        queuedCount = 0;
        timerMs = -1;
        bannerMs = -1;
        bannerY = Display.height;
        if (bannerSprite != null) {
            bannerSprite = null;
        }

        needRedraw = false;
        // Snapshot of the sound setting. tick and draw compare against it on every frame, and any
        // change pauses the round.
        soundOn = Display.soundEnabled();

        int i;
        for (i = 0; i < 3; i++) {
            markers[i].setTarget(0);
            slotActive[i] = false;
        }

        switch (gameType) {
            case 0:
                if (!skipEnter) {
                    StageHandler.mode0Enter();
                }
                StageHandler.mode0Start();
                break;
            case 1:
                if (!skipEnter) {
                    StageHandler.mode1Enter();
                }
                StageHandler.mode1Start();
                break;
            case 2:
                if (!skipEnter) {
                    StageHandler.mode2Enter();
                }
                StageHandler.mode2Start();
                break;
            case 3:
                if (!skipEnter) {
                    StageHandler.mode3Enter();
                }
                StageHandler.mode3Start();
                break;
            case 4:
                if (!skipEnter) {
                    StageHandler.mode4Enter();
                }
                StageHandler.mode4Start();
                break;
            case 5:
                if (!skipEnter) {
                    StageHandler.mode5Enter();
                }
                StageHandler.mode5Start();
                break;
            case 6:
                if (!skipEnter) {
                    StageHandler.mode6Enter();
                }
                StageHandler.mode6Start();
                break;
            case 7:
                if (!skipEnter) {
                    StageHandler.mode7Enter();
                }
                StageHandler.mode7Start();
                break;
            case 8:
                if (!skipEnter) {
                    StageHandler.mode8Enter();
                }
                StageHandler.mode8Start();
                break;
            case 9:
                if (!skipEnter) {
                    StageHandler.mode9Enter();
                }
                StageHandler.mode9Start();
                break;
            case 10:
                if (!skipEnter) {
                    StageHandler.mode10Enter();
                }
                StageHandler.mode10Start();
            default:
                break;
        }
    }

    /**
     * Tears a round down while gameType still names its mode, so the matching exit hook runs;
     * runPhases clears gameType only afterwards. The stage sheets are released using stageCount
     * and stageIds, so those must still describe this round.
     */
    static void clearRound() {
        bannerSprite = null;
        Display.flushDisplay();
        slotSprites = null;
        markers = null;
        order = null;
        orderDone = null;
        for (int i = 0; i < stageCount; i++) {
            Display.sheets[stageIds[i]] = null;
        }

        int i;
        // Zeroing lastPieces makes the next savePieces store values without applying them.
        for (i = 0; i < 3; i++) {
            lastPieces[i] = 0;
        }

        // Rebuilds each slot's HUD icon and buttons for its character and clears its flashes.
        for (i = 0; i < 3; i++) {
            initSlot(i, slotIndices[i]);
        }

        switch (gameType) {
            case 0:
                StageHandler.mode0Exit();
                break;
            case 1:
                StageHandler.mode1Exit();
                break;
            case 2:
                StageHandler.mode2Exit();
                break;
            case 3:
                StageHandler.mode3Exit();
                break;
            case 4:
                StageHandler.mode4Exit();
                break;
            case 5:
                StageHandler.mode5Exit();
                break;
            case 6:
                StageHandler.mode6Exit();
                break;
            case 7:
                StageHandler.mode7Exit();
                break;
            case 8:
                StageHandler.mode8Exit();
                break;
            case 9:
                StageHandler.mode9Exit();
                break;
            case 10:
                StageHandler.mode10Exit();
            default:
                break;
        }

        background = null;
        graphics = null;
    }

    /**
     * Advances one frame according to state. Two checks run first: a changed sound setting
     * (outside state 6) stops music and plays a sound, and the second key check outside the
     * results opens a dialog. Either one skips the rest of the frame, including marker updates.
     */
    static void tick(long elapsed) {
        // Only when a key is pending, a key in the first mask ends the round at once with order 0,
        // 1, 2.
        if (Display.lastKey != -1) {
            if (Display.isKeyDown(512, 36028797018963968L)) {
                endWithOrder(0, 1, 2);
            }
        }

        boolean keep = true;
        if (Display.soundEnabled() != soundOn
                && state != 6) {
            Display.stopMusic();
            Display.playSound(95);
            keep = false;
        }

        if (Display.isKeyDown(8192, 8192)
                && state != 5) {
            Display.showDialog(17, false);
            keep = false;
        }

        if (!keep) {
            return;
        }

        switch (state) {
            // Demo: runs the mode and, after the pause frames, counts the clock down. It switches
            // to instructions once fewer than 1000 ms remain (the integer division reaches 0);
            // from 6000 that is about 5 s of unpaused play.
            case 1:
                updateMode(elapsed);
                if (pauseFrames != 0) {
                    pauseFrames--;
                } else if ((timeLeftMs -= elapsed) / 1000L == 0L) {
                    setState(2);
                }
                break;
            // Instructions: a confirm during the box growth only completes the growth. The next
            // confirm restarts the mode without its enter hook and starts the countdown.
            case 2:
                decrementLock();
                Display.refreshView();
                if (Display.isKeyDown(16416, 16416)) {
                    if (isInputLocked()) {
                        lockFrames = 0;
                    } else {
                        resetMode(true);
                        setState(3);
                    }
                }
                break;
            case 3:
                // Countdown phase, while bannerMs is positive; after it, the banner sprite
                // animates and play begins when that sprite finishes.
                if (bannerMs > 0L) {
                    if (bannerMs == 3999L) {
                        bannerMs = 3998L;
                    } else {
                        bannerMs -= elapsed;
                    }

                    // Each second the digit slides down from the top and is held at mid-screen.
                    // Example: height 320, bannerMs 2750 → 320 - 750*320/1000 = 80; at 2400 → 320
                    // - 128 = 192, clamped to 160. Once it is clamped during the last second, the
                    // banner sprite takes over.
                    if ((bannerY = Display.height - (int) bannerMs % 1000 * Display.height / 1000) > Display.height / 2) {
                        bannerY = Display.height / 2;
                        if (bannerMs < 1000L) {
                            bannerSprite.setTarget(31);
                            bannerMs = -1L;
                            bannerY = Display.height;
                        }
                    }
                } else if (bannerSprite != null) {
                    bannerSprite.update();
                    if (bannerSprite.isFinished()) {
                        bannerSprite = null;
                        setupMode();
                        setState(4);
                        updateSoftKeys();
                    }
                }

                // Rewritten on every countdown frame, so play opens with 12 paused frames in modes
                // 2, 3, 6 and 10 and none elsewhere. The return also skips the marker updates
                // while the countdown runs.
                if (gameType != 2 && gameType != 3 && gameType != 6 && gameType != 10) {
                    pauseFrames = 0;
                } else {
                    pauseFrames = 12;
                }
                return;
            // Play: icons update every frame, but the mode, clock and finish timer wait for the
            // pause frames to run out.
            case 4:
                updateIcons();
                if (pauseFrames != 0) {
                    pauseFrames--;
                } else {
                    updateMode(elapsed);
                    timeLeftMs -= elapsed;
                    // Fills the remaining places once the timer drops below 1000 ms. If places
                    // were pushed, the missing slots are pushed after them; if slots were popped,
                    // the rest are popped, and the slot popped last takes first place.
                    if (timerMs != -1L && (timerMs -= elapsed) < 1000L) {
                        int firstChoice = 0;
                        int secondChoice = 0;
                        if (queuedCount != 0) {
                            if (queuedCount == 1) {
                                // Picks 1 or 2 at random; masking the sign bit keeps the modulo
                                // non-negative. The picked slot is pushed and 3 minus it follows.
                                int randomPick = 1 + (Display.random.nextInt() & 0x7FFFFFFF) % 2;
                                secondChoice = 3 - randomPick;
                                pushSlot(randomPick);
                            } else if (queuedCount == 2) {
                                if (slotOrder[0] != 0) {
                                    secondChoice = 3 - slotOrder[0];
                                } else {
                                    secondChoice = 3 - slotOrder[1];
                                }
                            }

                            if (queuedCount != 3) {
                                pushSlot(secondChoice);
                            }
                        } else if (selectedCount != 0) {
                            // With two left, one of slots 1 and 2 is popped at random and the
                            // other after it. With one left, the popped pair must be 0 and one of
                            // 1 or 2, and the remaining slot is 3 minus the non-zero one.
                            if (selectedCount == 2) {
                                firstChoice = 1 + (Display.random.nextInt() & 0x7FFFFFFF) % 2;
                                popSlot(3 - firstChoice);
                            } else if (selectedCount == 1) {
                                if (slotOrder[2] != 0) {
                                    firstChoice = 3 - slotOrder[2];
                                } else {
                                    firstChoice = 3 - slotOrder[1];
                                }
                            }

                            popSlot(firstChoice);
                        }

                        // Slots 1 and 2 are then given target -1, the round moves to results, and
                        // the timer is switched off.
                        slotSprites[1].setTarget(-1);
                        slotSprites[2].setTarget(-1);
                        endGame();
                        timerMs = -1L;
                        break;
                    }
                }
                break;
            // Results: the mode keeps running under the results overlay.
            case 5:
                updateMode(elapsed);
                decrementLock();
                updateResults();
                break;
            // Standings: once the lock expires, the timer updates every frame and the game leaves
            // to the menu unless this is the last round.
            case 6:
                decrementLock();
                if (!isInputLocked()) {
                    Display.updateTimer();
                    if (!Display.isLastRound()) {
                        exitToMenu();
                    }
                }
                break;
            default:
                break;
        }

        if (markers != null) {
            for (int i = 0; i < 3; i++) {
                markers[i].update();
            }
        }
    }

    /**
     * With humanControl this runs every teardown step; without it, only overlay 19 is shown.
     */
    static void exitToMenu() {
        if (humanControl) {
            runPhases(-1);
        } else {
            Display.showOverlay(19, true, false);
        }
    }

    static boolean isShowingInstructions() {
        return state == 2;
    }

    static boolean isDemo() {
        return state == 1;
    }

    /**
     * True while the mode's bit in unlockedMask is clear, i.e. before setState(2) has run for it.
     */
    static boolean isModeLocked() {
        return (unlockedMask & 1 << gameType) == 0L;
    }

    static boolean isOver() {
        return state == 5;
    }

    /**
     * Calls the current mode's tick hook; an unknown gameType such as -1 does nothing.
     */
    private static void updateMode(long elapsed) {
        switch (gameType) {
            case 0:
                StageHandler.mode0Tick();
                break;
            case 1:
                StageHandler.mode1Tick();
                break;
            case 2:
                StageHandler.mode2Tick();
                break;
            case 3:
                StageHandler.mode3Tick();
                break;
            case 4:
                StageHandler.mode4Tick();
                break;
            case 5:
                StageHandler.mode5Tick();
                break;
            case 6:
                StageHandler.mode6Tick();
                break;
            case 7:
                StageHandler.mode7Tick();
                break;
            case 8:
                StageHandler.mode8Tick();
                break;
            case 9:
                StageHandler.mode9Tick();
                break;
            case 10:
                StageHandler.mode10Tick();
            default:
                break;
        }
    }

    /**
     * With -1, runs steps 0 to 5 in order: 0 clears the round and gameType, 1 sets idle, 5 plays a
     * sound unless on screen 45, and 2 to 4 do nothing. Any other action runs only that single
     * step. The scene is flushed once at the end.
     */
    static void runPhases(int action) {
        boolean done = false;
        int step = action;
        if (action == -1) {
            step = 0;
        }

        while (!done) {
            switch (step) {
                case 0:
                    clearRound();
                    gameType = -1;
                    break;
                case 1:
                    Display.setIdle(true);
                    break;
                case 5:
                    if (Display.screenId != 45) {
                        Display.playSound(60);
                    }
                    break;
                default:
                    break;
            }

            if (action == -1) {
                done = ++step == 6;
            } else {
                done = true;
            }
        }

        Display.flushScene();
    }

    /**
     * Selection by screen Y: each pass takes the unpicked slot with the smallest Y, and ties go to
     * the higher index because of <=. Example: Y {40, 10, 40} → order {1, 2, 0}.
     */
    static void computeOrder() {
        for (int i = 0; i < 3; i++) {
            orderDone[i] = false;
        }

        for (int i = 0; i < 3; i++) {
            int best = -1;
            // best starts at -1 and is replaced only by a Y at or below this bound, so every
            // slot's Y must stay within the larger screen side.
            int bestY = Display.width >= Display.height ? Display.width : Display.height;
            for (int j = 0; j < 3; j++) {
                int y = slotSprites[j].getY();
                if (!orderDone[j]) {
                    if (y <= bestY) {
                        best = j;
                        bestY = y;
                    }
                }
            }

            order[i] = best;
            orderDone[best] = true;
        }
    }

    /**
     * Border thickness of the box frame (sheet 37, frame 7) plus 2 pixels. drawBox draws its
     * border with the same measure, so content inset by this margin clears the border.
     */
    static int getMarginSize() {
        return 2 + Display.sheets[37].measureHeight(7, 0);
    }

    private static void resetLock() {
        phase = 0;
        lockFrames = 6;
    }

    /**
     * Stops at -1, so both an expired lock and clearLock's 0 read as unlocked.
     */
    static void decrementLock() {
        if (lockFrames >= 0) {
            lockFrames--;
        }
    }

    static boolean isInputLocked() {
        return lockFrames > 0;
    }

    static void clearLock() {
        lockFrames = 0;
    }

    /**
     * Sets the boxColors index: 0 when not random, otherwise 0 to 5.
     */
    private static void pickBoxColor(boolean random) {
        boxColor = 0;
        if (random) {
            boxColor = (Display.random.nextInt() & 0x7FFFFFFF) % 6;
        }
    }

    /**
     * Single-panel shortcut: it writes the id into Display.pendingIds[0], overwriting whatever
     * that slot held.
     */
    static void showPanel(int id, int width, int height) {
        Display.pendingIds[0] = id;
        layoutPanel(1, Display.pendingIds, width, height);
    }

    /**
     * Lays out panels inside the margin on every side and shows them straight away. The colour is
     * set to 0 and lockFrames to 0, so no grow animation plays. Example: width 200 with margin 6 →
     * inner width 188.
     */
    static void layoutPanel(int count, int[] ids, int width, int height) {
        int margin = getMarginSize();
        int innerWidth = width - (margin << 1);
        int innerHeight = height - (margin << 1);
        Display.setFont(0);
        Display.placePanel(count, ids, innerWidth, innerHeight);
        pickBoxColor(false);
        lockFrames = 0;
    }

    static void flushDisplay() {
        Display.refreshView();
    }

    /**
     * The state is assigned before the entry actions, so code they call, such as updateSoftKeys,
     * already sees the new state. Display.updateMenu runs after every transition.
     */
    static void setState(int newState) {
        state = newState;
        switch (newState) {
            // Demo entry: a full reset including enter hooks, 6 s on the clock, 4 paused frames
            // and no box animation.
            case 1:
                resetMode(false);
                timeLeftMs = 6000L;
                setupMode();
                updateSoftKeys();
                lockFrames = 0;
                pauseFrames = 4;
                break;
            // Instructions entry: marks the mode as seen, opens the centred window, restarts the
            // lock so the box grows in, and picks a random box colour.
            case 2:
                unlockedMask |= 1 << gameType;
                Display.setLayer(1);
                layoutCenter();
                resetLock();
                needRedraw = false;
                pickBoxColor(true);
                break;
            // Countdown entry: 3999 flags the banner's first frame, and selectedCount and every
            // slot are reset.
            case 3:
                bannerMs = 3999L;
                selectedCount = 3;
                bannerSprite = new Sprite(1, 38);
                bannerSprite.setPosition(Display.width / 2, Display.height / 2);
                bannerSprite.setTarget(-1);
                Display.beginScene();
                Display.clearScene();
                Display.addMessage(32774);
                Display.resetCursor();
                Display.setMessage(32774, 1);
                Display.endScene();
                Display.flushScene();

                for (int i = 0; i < 3; i++) {
                    slotActive[i] = false;
                }
                break;
            // Results entry: sets the completion bit, then records the outcome. Outside mode 10,
            // slot 0 in first place counts as the win and progress is saved.
            case 5:
                if (gameType == 10) {
                    // Operator precedence makes this 1 << (10 + difficulty).
                    unlockMask |= 1 << gameType + difficulty;
                } else {
                    unlockMask |= 1 << gameType;
                }

                if (gameType == 10) {
                    Display.markStage(difficulty);
                } else {
                    Display.setResultMode(gameType);
                    if (slotOrder[0] == 0) {
                        Display.setHumanWon(true);
                        Display.setOthersWon(false);
                        Display.recordWin(gameType);
                        Display.saveProgress();
                    } else {
                        Display.setHumanWon(false);
                        Display.setOthersWon(true);
                    }
                }

                Display.refreshPanel();
                needRedraw = true;
                Display.refreshDisplay();
                if (!humanControl) {
                    Display.setLayer(2);
                    Display.setLayer(1);
                }
                break;
            // Standings entry: the lock restarts so input waits for 6 frames.
            case 6:
                resetLock();
                needRedraw = true;
                break;
            default:
                break;
        }

        Display.updateMenu();
    }

    /**
     * Insets the window by width/30 on the left and right and height/10 on the top and bottom.
     * Example: 240x320 → 224x256. draw's state 2 uses the same insets.
     */
    static void layoutCenter() {
        int paddingX = Display.width / 30;
        int paddingY = Display.height / 10;
        Display.showWindow(Display.width - (paddingX << 1), Display.height - (paddingY << 1), true);
    }

    /**
     * Edges count as inclusive, so rectangles that only touch overlap. Example: x 0 width 10 and x
     * 10 width 5 → true.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int right1 = x1 + w1;
        int bottom1 = y1 + h1;
        int right2 = x2 + w2;
        int bottom2 = y2 + h2;
        if (x2 > right1) {
            return false;
        }
        if (right2 < x1) {
            return false;
        }
        if (y2 > bottom1) {
            return false;
        }
        if (bottom2 < y1) {
            return false;
        }
        return true;
    }

    /**
     * Shows the mode's message group: 32770 for modes 0, 7 and 8, 32771 for 2, 3, 4, 6 and 9,
     * 32772 for 1, 5 and 10. updateSoftKeys uses the same grouping, so change both together.
     */
    private static void setupMode() {
        Display.beginScene();
        Display.clearScene();

        switch (gameType) {
            case 0:
                Display.addMessage(32770);
                break;
            case 1:
                Display.addMessage(32772);
                break;
            case 2:
                Display.addMessage(32771);
                break;
            case 3:
                Display.addMessage(32771);
                break;
            case 4:
                Display.addMessage(32771);
                break;
            case 5:
                Display.addMessage(32772);
                break;
            case 6:
                Display.addMessage(32771);
                break;
            case 7:
                Display.addMessage(32770);
                break;
            case 8:
                Display.addMessage(32770);
                break;
            case 9:
                Display.addMessage(32771);
                break;
            case 10:
                Display.addMessage(32772);
            default:
                break;
        }

        Display.flushScene();
    }

    /**
     * Always opens a scene; outside states 3, 5 and 6 it sets the mode's message to -1. Unlike
     * setupMode, it does not flush the scene.
     */
    public static void updateSoftKeys() {
        Display.beginScene();

        if (state != 3 && state != 6 && state != 5) {
            switch (gameType) {
                case 0:
                    Display.setMessage(32770, -1);
                    break;
                case 1:
                    Display.setMessage(32772, -1);
                    break;
                case 2:
                    Display.setMessage(32771, -1);
                    break;
                case 3:
                    Display.setMessage(32771, -1);
                    break;
                case 4:
                    Display.setMessage(32771, -1);
                    break;
                case 5:
                    Display.setMessage(32772, -1);
                    break;
                case 6:
                    Display.setMessage(32771, -1);
                    break;
                case 7:
                    Display.setMessage(32770, -1);
                    break;
                case 8:
                    Display.setMessage(32770, -1);
                    break;
                case 9:
                    Display.setMessage(32771, -1);
                    break;
                case 10:
                    Display.setMessage(32772, -1);
            }
        }
    }

    /**
     * Adds the same two messages whatever variant is, then flushes the scene.
     */
    public static void showHelpKeys() {
        if (variant == 0) {
            Display.addMessage(32769);
            Display.addMessage(32775);
        } else if (variant == 1) {
            Display.addMessage(32769);
            Display.addMessage(32775);
        } else {
            Display.addMessage(32769);
            Display.addMessage(32775);
        }

        Display.flushScene();
    }

    /**
     * Does nothing for menus 9 and 7; otherwise it opens a scene without flushing it.
     */
    public static void showQuitKey() {
        if (Display.menuId != 9 && Display.menuId != 7) {
            Display.beginScene();
            Display.setMessage(32769, -1);
        }
    }

    static boolean hasPiece(int slot) {
        return Display.sprites[slot].getValue() > 0;
    }

    /**
     * Starts a slot only outside the demo, when it is not already started and its sprite value is
     * above 0; returns whether it did. Slot 0 also clears the highlight and refreshes the panel.
     */
    static boolean activateSlot(int slot) {
        boolean activated = false;
        if (!isDemo() && !slotActive[slot]) {
            if (hasPiece(slot)) {
                activated = true;
                Display.sprites[slot].start();
                slotActive[slot] = true;
                if (slot == 0) {
                    Display.clearHighlight();
                    Display.refreshPanel();
                }
            }
        }
        return activated;
    }

    static boolean isSlotActive(int slot) {
        return slotActive[slot];
    }

    static void deactivateSlot(int slot) {
        slotActive[slot] = false;
    }

    /**
     * Picks the HUD icon frame. An idle slot uses base 58 (12 when compact); a started slot, or an
     * idle blocked slot on screen 80, uses base 61 (15 when compact). Off screen 80 the frame is
     * one above the base. Example: compact, screen 80, idle and not blocked → 12.
     */
    private static void updateIcon(int slot) {
        int i = 0;
        if (Display.screenId != 80) {
            i = 1;
        }

        if (!slotActive[slot]) {
            if (!Display.sprites[slot].isBlocked() || Display.screenId != 80) {
                int target = 58;
                if (Display.compact) {
                    target = 12;
                }

                iconSprites[slot].setTarget(target + i);
                return;
            }
        }

        int target = 61;
        if (Display.compact) {
            target = 15;
        }

        iconSprites[slot].setTarget(target + i);
    }

    /**
     * Updates the three icons and all six button sprites once per play frame.
     */
    static void updateIcons() {
        for (int i = 0; i < 3; i++) {
            updateIcon(i);
            iconSprites[i].update();
        }

        for (int i = 0; i < 6; i++) {
            buttonSprites[i].update();
        }
    }

    /**
     * Runs only on screen 80. Each live flash counts its milliseconds down and is cleared below
     * 1000, so a flash from addFlash (5000 ms) lasts just over 4 s.
     */
    static void updateFlash(long elapsed) {
        if (Display.screenId == 80) {
            for (int i = 2; i >= 0; i--) {
                for (int j = 0; j < 2; j++) {
                    if (flashTimers[i][j] != 0) {
                        flashMs[i][j] -= elapsed;
                        if (flashMs[i][j] < 1000) {
                            flashTimers[i][j] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the slot's icon and its two buttons on first use only, then resets them for
     * character iconIndex. The icon takes its sheet and starting value from iconTable, the buttons
     * use iconTable[0] with target 68 (20 when compact), and both flashes are cleared.
     */
    static void initSlot(int slot, int iconIndex) {
        if (iconSprites[slot] == null) {
            iconSprites[slot] = new Sprite(149, iconTable[iconIndex << 2]);
        }

        if (buttonSprites[slot << 1] == null) {
            buttonSprites[slot << 1] = new Sprite(149, 8);
        }

        if (buttonSprites[(slot << 1) + 1] == null) {
            buttonSprites[(slot << 1) + 1] = new Sprite(149, 8);
        }

        buttonSprites[slot << 1].imageIndex = iconTable[0];
        buttonSprites[(slot << 1) + 1].imageIndex = iconTable[0];
        if (Display.compact) {
            buttonSprites[slot << 1].setTarget(20);
            buttonSprites[(slot << 1) + 1].setTarget(20);
        } else {
            buttonSprites[slot << 1].setTarget(68);
            buttonSprites[(slot << 1) + 1].setTarget(68);
        }

        iconSprites[slot].imageIndex = iconTable[iconIndex << 2];
        iconSprites[slot].setValue(iconTable[(iconIndex << 2) + 2]);
        flashTimers[slot][0] = 0;
        flashMs[slot][0] = 0;
        flashTimers[slot][1] = 0;
        flashMs[slot][1] = 0;
    }

    /**
     * Amounts add up while a flash lasts, and each call restarts it at 5000 ms. The sum is stored
     * in a short, so it wraps past 32767.
     */
    static void addFlash(int slot, int amount, boolean second) {
        int index = second ? 1 : 0;
        flashTimers[slot][index] += amount;
        flashMs[slot][index] = 5000;
    }

    /**
     * Plays effect 17 and removes the overlay only if one is shown.
     */
    static void closeOverlay() {
        if (Display.hasOverlay()) {
            Display.playEffect(17);
            Display.removeOverlay();
            Display.refreshDisplay();
        }
    }

    /**
     * Ends the round with slots ordered by descending score. Example: sortThree(5, 9, 7) sorts to
     * 9, 7, 5, which maps to slots 1, 2, 0, so endWithOrder(1, 2, 0) runs.
     */
    static void sortThree(int first, int second, int third) {
        int[] values = new int[3];
        values[0] = first;
        values[1] = second;
        values[2] = third;

        int i;
        int swap;
        // One bubble pass moves the smallest value to the end; the single compare after it orders
        // the first two.
        for (i = 0; i < 2; i++) {
            if (values[i] < values[i + 1]) {
                swap = values[i];
                values[i] = values[i + 1];
                values[i + 1] = swap;
            }
        }

        if (values[0] < values[1]) {
            swap = values[0];
            values[0] = values[1];
            values[1] = swap;
        }

        // replace each sorted value by the index of the argument it came from
        for (i = 0; i < 3; i++) {
            // Each matched argument is set to -100 so that equal scores map to distinct slots.
            // Example: sortThree(4, 4, 2) → 0, 1, 2.
            if (values[i] == first) {
                values[i] = 0;
                first = -100;
            } else if (values[i] == second) {
                values[i] = 1;
                second = -100;
            } else if (values[i] == third) {
                values[i] = 2;
                third = -100;
            }
        }

        endWithOrder(values[0], values[1], values[2]);
    }

    /**
     * Returns true whenever an overlay is shown or Display.locked is set. Otherwise it reads
     * unlockMask, where mode 10 uses bit 10 + offset.
     */
    static boolean isUnlockedAt(int mode, int offset) {
        if (!Display.hasOverlay()) {
            if (!Display.locked) {
                if (mode == 10) {
                    return (unlockMask & 1 << mode + offset) != 0;
                }

                return (unlockMask & 1 << mode) != 0;
            }
        }

        return true;
    }

    /**
     * Resets the clip to the full screen, which the mode and HUD drawing narrow.
     */
    static void clipToScreen(Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
    }

    /**
     * Draws the results screen: a growing box, then (once unlocked) a title band, a caption after
     * all rows are in, and one bar per revealed place. By default the places show 10, 5 and 0;
     * mode 10 takes both columns from scoreTable at the star tier.
     */
    static void drawRoundResults(Graphics g) {
        int[] rows = new int[3];
        int[] rowPlays = new int[3];
        rows[0] = 10;
        rows[1] = 5;
        rows[2] = 0;
        int tier = 0;

        boolean isMode10 = gameType == 10;
        if (isMode10) {
            if ((tier = StageHandler.stageProgress.getStars(1)) > 4) {
                tier = 4;
            }

            if (humanControl && !Display.hasBonus) {
                if (tier == 0) {
                    tier++;
                }
            }

            int slot;
            for (slot = 0; slot < 3; slot++) {
                rows[slot] = Display.scoreTable[tier][0];
                rowPlays[slot] = Display.scoreTable[tier][1];
            }

            // First place shows one more in the second column.
            rowPlays[0]++;
        }

        int titleSheet = 8;
        int valueSheet = 9;
        int labelFrame = 67;
        if (Display.compact) {
            titleSheet = 11;
            valueSheet = 12;
            labelFrame = 19;
        }

        int titleWidth = Display.sheets[titleSheet].measureWidth(1, 0);
        int marginX = Display.width / 34;
        int marginY = Display.height / 30;
        int innerWidth = Display.width - (marginX << 1);
        int innerHeight = Display.height - (marginY << 1);
        drawAnimatedBox(g, marginX, marginY, innerWidth, innerHeight, -1259611263);
        if (isInputLocked()) {
            return;
        }

        Display.setFont(0);
        // Total block height: two text lines, a gap of height/30, and the frame height of each
        // place's sprite. humanRow records which place slot 0 took.
        int rowTop = (Display.lineHeight << 1) + Display.height / 30;
        int humanRow = -1;

        for (int row = 0; row < 3; row++) {
            int slot = slotOrder[row];
            rowTop += Display.sheets[Display.sprites[slot].imageIndex].measureHeight(1, 0);
            if (slot == 0) {
                humanRow = row;
            }
        }

        // Centres the whole block vertically on the screen.
        int startY = (Display.height - rowTop) / 2;
        int marginSize = getMarginSize();
        int panelX = marginX + marginSize;
        int panelWidth = Display.width - (marginX + marginSize << 1);
        drawGradient(g, 13843456, 11665408, panelX, startY - 1, panelWidth, (Display.lineHeight << 1) + 2);
        // The title is 185 in mode 10, 103 on screen 80, and 181 otherwise.
        int titleId = 181;
        if (gameType == 10) {
            titleId = 185;
        } else if (Display.screenId == 80) {
            titleId = 103;
        }

        Display.drawText(g, titleId, Display.width >> 1, startY, 17);
        int rowY = startY + Display.lineHeight;
        int ix;
        if (resultRows >= 3) {
            if (isMode10) {
                Display.drawText(g, tier + 186, Display.width >> 1, rowY, 17);
            } else {
                // The caption comes from slot 0's place (182 + row), or in mode 10 from the tier
                // (186 + tier).
                Display.drawText(g, humanRow + 182, Display.width >> 1, rowY, 17);
            }

            if (Display.isPointerDone(pickD)) {
                pickD = -1;
            }

            Display.drawPointer(pickD, Display.width >> 1, rowY + Display.lineHeight / 2);
        }

        // rowStep is the top of the first bar, one line and a gap below the caption.
        int rowStep = rowY + (Display.lineHeight + Display.height / 30);
        int rowHeight = Display.sheets[titleSheet].measureHeight(1, 0);
        short savedPalette = Display.sheets[titleSheet].paletteIndex;

        // rowHeight ends as the larger of the title-sheet and value-sheet heights. The loop also
        // cycles the title sheet's palette through column 3 of iconTable, and the line after it
        // restores the saved palette.
        for (ix = 0; ix < 4; ++ix) {
            Display.sheets[titleSheet].paletteIndex = (short) iconTable[1 + (ix << 2) + 2];
            if (rowHeight < Display.sheets[valueSheet].measureHeight(1, 0)) {
                rowHeight = Display.sheets[valueSheet].measureHeight(1, 0);
            }
        }

        Display.sheets[titleSheet].paletteIndex = savedPalette;
        String prefix = "";
        int textX = (Display.width - titleWidth) / 2;
        int timeWidth = Display.sheets[40].measureWidth(2, 0);
        if (gameType == 10) {
            prefix = "";
            textX = panelX + timeWidth + titleWidth / 2;
        }

        // The right column ends inside the panel, leaving room for the end cap and a one-character
        // value.
        int textEnd = panelX + panelWidth - timeWidth - Display.widthOf(Display.textKey(prefix + "2"));

        // Bars are drawn up to the row being revealed. That row widens by
        // panelWidth*frameCounter/7, and nothing inside it is drawn until it reaches full width.
        // Example: panelWidth 140, frameCounter 3 → 60 px.
        for (ix = 0; ix < 3 && ix <= resultRows; ++ix) {
            int slot = slotOrder[ix];
            int rowColumnX = (Display.width - titleWidth) / 2;
            // Each bar is four fifths of the row height, centred on cellY.
            int cellHeight = (rowHeight << 2) / 5;
            int cellY = rowStep + rowHeight / 2;
            int cellWidth = panelWidth;
            if (ix == resultRows) {
                cellWidth = panelWidth * frameCounter / 7;
            }

            if (cellWidth > panelWidth) {
                cellWidth = panelWidth;
            }

            Display.drawPanel(g, panelX, cellY - cellHeight / 2, cellWidth, cellHeight, -1261224960);
            if (cellWidth != panelWidth) {
                break;
            }

            // With humanControl the place sprite sits in the text column; without it, it is
            // centred on the screen.
            int spriteX = humanControl ? textX : Display.width >> 1;
            Display.sprites[slot].setPosition(spriteX, cellY + cellHeight / 2);
            Display.sprites[slot].draw(g);
            int spriteImage = Display.sprites[slot].imageIndex;
            byte spritePalette = Display.sprites[slot].palette;
            // Sheet 40 frames 2+2*row and 3+2*row cap the bar's left and right ends, so each place
            // has its own pair of caps.
            Display.sheets[40].drawFrame(g, 2 + (ix << 1), 0, panelX, cellY, 0);
            Display.sheets[40].drawFrame(g, 3 + (ix << 1), 0, panelX + cellWidth, cellY, 0);
            String valueText = prefix + rows[ix];
            int labelWidth = Display.sheets[titleSheet].measureWidth(labelFrame, 0);
            int valueWidth = Display.widthOf(Display.textKey(valueText));
            int labelX = textX + titleWidth;
            rowStep += rowHeight;
            if (gameType == 10) {
                labelX = (Display.width - (labelWidth + valueWidth)) / 2;
            }

            if (humanControl) {
                Display.sheets[titleSheet].drawFrame(g, labelFrame, 0, labelX, cellY, 0);
                Display.drawString(g, valueText, labelX + (labelWidth / 2 + 1), cellY, 6);
            }

            if (ix == 0) {
                if (Display.isPointerDone(pickA)) {
                    pickA = -1;
                }

                if (Display.isPointerDone(pickB)) {
                    pickB = -1;
                }

                Display.drawPointer(pickA, rowColumnX, cellY + cellHeight / 2);
                Display.drawPointer(pickB, rowColumnX + titleWidth, cellY + cellHeight / 2);
            } else if (ix == 1) {
                if (Display.isPointerDone(pickC)) {
                    pickC = -1;
                }

                Display.drawPointer(pickC, Display.width / 2, cellY + cellHeight / 2);
            }

            // Mode 10 with humanControl adds a second column: the place sprite's first frame in
            // its own palette, followed by the scoreTable count.
            if (humanControl && gameType == 10) {
                Display.sheets[spriteImage].paletteIndex = spritePalette;
                Display.sheets[spriteImage].drawFrameAt(g, 0, textEnd - Display.sheets[titleSheet].frameSize[0] / 2 - 1, cellY, 0);
                Display.drawString(g, prefix + rowPlays[ix], textEnd, cellY, 6);
            }
        }

        // The border is drawn only after the whole reveal.
        if (resultRows >= 3) {
            Display.drawBorder(g);
        }

        Display.drawSoftKeys(g, 1, 9);
    }

    /**
     * Clears the screen to black and draws one of two texts in the top half, chosen by needRedraw.
     */
    static void drawBackground(Graphics g) {
        g.setClip(0, 0, Display.width, Display.height);
        g.setColor(0);
        g.fillRect(0, 0, Display.width, Display.height);
        g.setColor(16777215);
        Display.setFont(0);
        if (!needRedraw) {
            Display.drawWrapped(g, 200, 5, 0, Display.width - 10, Display.height / 2, 0, 3);
        } else {
            Display.drawWrapped(g, 221, 5, 0, Display.width - 10, Display.height / 2, 0, 3);
        }

        // The second text blinks, showing on 7 of every 15 frames.
        if (Display.frameTick % 15 < 7) {
            Display.drawWrapped(g, 106, 5, Display.height / 2, Display.width - 10, Display.height / 2, 0, 3);
        }
    }

    /**
     * A frame index of -1 hides the slot entirely. A started slot also gets its marker drawn over
     * the sprite.
     */
    static void drawSlot(Graphics g, int slot) {
        int frame = slotSprites[slot].getFrameIndex();
        if (frame != -1) {
            slotSprites[slot].draw(g);
            if (slotActive[slot]) {
                int iconId = iconTable[slotIndices[slot] << 2];
                int scale = slotSprites[slot].getScale();
                // The marker's position is the offset of the frame's last part from the frame's
                // left and top edges, measured on the character's icon sheet at the sprite's scale
                // and added to the sprite's position.
                int frameIndex = Display.sheets[iconId].frameIndexFor(frame, scale);
                int frameCount = Display.sheets[iconId].frameLengths[frameIndex] - 1;
                int leftOff = -Display.sheets[iconId].frameLeft(frameIndex);
                int topOff = -Display.sheets[iconId].frameTop(frameIndex);
                int offX = leftOff + Display.sheets[iconId].frameOffsetX(frameIndex, frameCount);
                int offY = topOff + Display.sheets[iconId].frameOffsetY(frameIndex, frameCount);
                int markX = offX + slotSprites[slot].getX();
                int markY = offY + slotSprites[slot].getY();
                markers[slot].setPosition(markX, markY);
                markers[slot].draw(g);
            }
        }
    }

    // Draws a signed number from digit frames; flag 8 right-aligns it at x.
    private static void drawNumber(Graphics g, int value, int x, int y, boolean signed, int flags) {
        // digits[0] receives the lowest decimal digit; ten places cover every int magnitude.
        int[] digits = new int[10];
        int digitCount = 0;
        // Only the magnitude is split into digits; the sign gets its own frame.
        int rest = value > 0 ? value : -value;
        for (int i = 0; i < 10; i++) {
            // splits off the lowest decimal digit without a division
            digits[i] = digitTable[rest * 429496729 + (rest >>> 1) + (rest >>> 3) >>> 28 & 0xff];
            rest = (rest - digits[i] >> 1) * -858993459;
            if (digits[i] != 0) {
                digitCount = i + 1;
            }
        }

        // digitCount ends one past the highest non-zero digit, so leading zeros are dropped; count
        // keeps at least one digit so that 0 still prints.
        int count = digitCount == 0 ? 1 : digitCount;
        int cursor = x;
        // Right-aligned: digits go leftwards from the least significant, each overlapping the
        // previous by one pixel, and the sign (if requested) sits left of them. Example: 42 at x
        // 100 with 6-pixel digits → 2 at 94, 4 at 89, sign ending at 90.
        if ((flags & 8) != 0) {
            for (int i = 0; i < count; i++) {
                cursor -= digitWidths[digits[i]];
                Display.sheets[38].drawFrame(g, 18 + digits[i], 0, cursor, y, 0);
                cursor++;
            }

            if (signed) {
                if (value < 0) {
                    int signX = cursor - digitWidths[10];
                    Display.sheets[38].drawFrame(g, 28, 0, signX, y, 0);
                    return;
                }

                int signX = cursor - digitWidths[11];
                Display.sheets[38].drawFrame(g, 29, 0, signX, y, 0);
                return;
            }
        } else {
            // Left-aligned: the sign comes first at x, then digits from the most significant,
            // again overlapping by one pixel.
            if (signed) {
                if (value < 0) {
                    Display.sheets[38].drawFrame(g, 28, 0, x, y, 0);
                    cursor = x + digitWidths[10];
                } else {
                    Display.sheets[38].drawFrame(g, 29, 0, x, y, 0);
                    cursor = x + digitWidths[11];
                }
            }

            for (int i = count - 1; i >= 0; i--) {
                cursor--;
                Display.sheets[38].drawFrame(g, 18 + digits[i], 0, cursor, y, 0);
                cursor += digitWidths[digits[i]];
            }
        }
    }

    // Draws a box that grows from its centre while the input lock counts down.
    static void drawAnimatedBox(Graphics g, int x, int y, int w, int h, int color) {
        if (lockFrames > 0) {
            // Example: lockFrames 4 → step 2, so a box 120 wide draws 40 wide around the same
            // centre. At 0 or -1 the full size is used.
            int step = 6 - lockFrames;
            int centerX = x + w / 2;
            int centerY = y + h / 2;
            w = w * step / 6;
            h = h * step / 6;
            x = centerX - w / 2;
            y = centerY - h / 2;
        }

        drawBox(g, x, y, w, h, color);
    }

    /**
     * Draws a framed panel: a fill inset by half a corner, four corner frames from sheet 37, then
     * straight edges of border thickness with one-pixel outline, highlight and shade lines.
     */
    static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        int cornerWidth = Display.sheets[37].measureWidth(3, 0);
        int cornerHeight = Display.sheets[37].measureHeight(3, 0);
        int border = Display.sheets[37].measureHeight(7, 0);
        // A box narrower or shorter than two corners is enlarged to that size around its centre.
        // Example: corner 8, w 10 → x moves left by 3 and w becomes 16, keeping the centre at x +
        // 5.
        if (w < cornerWidth << 1) {
            x -= cornerWidth - w / 2;
            w = cornerWidth << 1;
        }

        if (h < cornerHeight << 1) {
            y -= cornerHeight - h / 2;
            h = cornerHeight << 1;
        }

        // The fill's edges lie under the corner frames, which are drawn afterwards.
        Display.drawPanel(g, x + cornerWidth / 2, y + cornerHeight / 2, w - cornerWidth, h - cornerHeight, color);
        Display.sheets[37].drawFrame(g, 3, 0, x, y, 0);
        Display.sheets[37].drawFrame(g, 4, 0, x + w, y, 0);
        Display.sheets[37].drawFrame(g, 6, 0, x, y + h, 0);
        Display.sheets[37].drawFrame(g, 5, 0, x + w, y + h, 0);
        g.setColor(15457153);
        g.fillRect(x + cornerWidth, y, w - (cornerWidth << 1), border);
        g.fillRect(x + cornerWidth, y + h - border, w - (cornerWidth << 1), border);
        g.fillRect(x, y + cornerHeight, border, h - (cornerHeight << 1));
        g.fillRect(x + w - border, y + cornerHeight, border, h - (cornerHeight << 1));
        g.setColor(4990996);
        g.fillRect(x + cornerWidth, y, w - (cornerWidth << 1), 1);
        g.fillRect(x + cornerWidth, y + border - 1, w - (cornerWidth << 1), 1);
        g.fillRect(x + cornerWidth, y + h - border, w - (cornerWidth << 1), 1);
        g.fillRect(x + cornerWidth, y + h - 1, w - (cornerWidth << 1), 1);
        g.fillRect(x, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + border - 1, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + w - border, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + w - 1, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.setColor(16444301);
        g.fillRect(x + cornerWidth, y + 1, w - (cornerWidth << 1), 1);
        g.setColor(13089395);
        g.fillRect(x + cornerWidth, y + border - 2, w - (cornerWidth << 1), 1);
        g.fillRect(x + cornerWidth, y + h - border + 1, w - (cornerWidth << 1), 1);
        g.fillRect(x + cornerWidth, y + h - 2, w - (cornerWidth << 1), 1);
        g.fillRect(x + 1, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + border - 2, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + w - border + 1, y + cornerHeight, 1, h - (cornerHeight << 1));
        g.fillRect(x + w - 2, y + cornerHeight, 1, h - (cornerHeight << 1));
    }

    /**
     * Text box that shrinks to fit its lines.
     */
    static int drawTextBox(Graphics g, int x, int y, int w, int h, int align) {
        return drawTextPanel(g, x, y, w, h, align, true);
    }

    /**
     * Returns the box top, or -1 while the box is still growing; text is drawn only after that.
     */
    static int drawTextPanel(Graphics g, int x, int y, int w, int h, int align, boolean fitText) {
        Display.setFont(0);
        int fittedHeight = 0;
        int margin = getMarginSize();
        // With fitText and fewer lines than the maximum, the height shrinks to lines*lineHeight
        // plus a margin above and below. Example: 3 lines of 16 px with margin 6 → 60.
        if (fitText) {
            fittedHeight = h;
            if (Display.lineCount < Display.maxLines) {
                fittedHeight = Display.lineCount * Display.lineHeight + (margin << 1);
            }
        }

        // Align 2 centres the box vertically within h and 32 bottom-aligns it; any other value
        // keeps the top. Example: h 200, fitted 60, align 2 → y moves down 70.
        switch (align) {
            case 2:
                y += (h - fittedHeight) / 2;
                break;
            case 32:
                y += h - fittedHeight;
                break;
            default:
                break;
        }

        if (fitText) {
            h = fittedHeight;
        }

        drawAnimatedBox(g, x, y, w, h, boxColors[boxColor]);
        int top = y;
        if (isInputLocked()) {
            return -1;
        }

        int innerX = x + margin;
        int innerY = y + margin;
        int innerWidth = w - (margin << 1);
        int innerHeight = h - (margin << 1);
        if (fitText) {
            Display.drawTextLines(g, innerX, innerY, innerWidth, innerHeight);
        } else {
            Display.drawTextArea(g, innerX, innerY, innerWidth, innerHeight, false);
        }

        return top;
    }

    /**
     * Draws a one-line label in a box. The box's corner size clears the text on the anchored side.
     */
    private static void drawLabel(Graphics g, String text, int x, int y, int anchor, int width) {
        Display.setFont(0);
        int cornerWidth = Display.sheets[37].measureWidth(3, 0);
        int cornerHeight = Display.sheets[37].measureHeight(3, 0);
        int textWidth;
        if (width != -1) {
            textWidth = width;
        } else {
            textWidth = Display.widthOf(Display.textKey(text));
        }

        int lineHeight = Display.lineHeight;
        // Anchor bits follow the Graphics constants: 4 left, 8 right, 1 horizontal centre, 16 top,
        // 32 bottom, 2 vertical centre. x and y end at the text's top-left, and a width of -1
        // means the measured text width is used for this placement.
        if ((anchor & 4) != 0) {
            x += cornerWidth;
        } else if ((anchor & 8) != 0) {
            x -= cornerWidth + textWidth;
        } else if ((anchor & 1) != 0) {
            x -= textWidth / 2;
        }

        if ((anchor & 16) != 0) {
            y += cornerHeight;
        } else if ((anchor & 32) != 0) {
            y -= cornerHeight + lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight / 2;
        }

        drawBox(g, x - cornerWidth - 1, y - cornerHeight, width + (cornerWidth << 1), lineHeight + (cornerHeight << 1), -863941878);
        Display.drawString(g, text, x, y, 20);
    }

    /**
     * Paints the mode and HUD, then the overlay for the current state. States 1 and 2 return after
     * their overlay.
     */
    static void draw(Graphics g) {
        // While the sound setting differs from the round's snapshot, the interrupted screen
        // replaces the game, matching tick's pause.
        if (Display.soundEnabled() != soundOn) {
            Display.drawInterrupted(g);
        } else {
            drawGame(g);
        }

        switch (state) {
            // Demo overlay: a box inset by width/5 on each side, vertically centred (at the top in
            // mode 9), showing a blinking label and the seconds left.
            case 1: {
                g.setClip(0, 0, Display.width, Display.height);
                Display.setFont(0);
                int margin = getMarginSize();
                int boxX = Display.width / 5;
                int boxY = (Display.height >> 1) - Display.lineHeight;
                if (gameType == 9) {
                    boxY = 0;
                }

                int boxWidth = Display.width - (boxX << 1);
                int lines = 3;
                // The box gets a fourth line when label 194 wraps.
                if (Display.lineCountFor(194, boxWidth) > 1) {
                    lines++;
                }

                drawAnimatedBox(g, boxX - margin, boxY, boxWidth + (margin << 1), Display.lineHeight * lines, -1270077420);
                if (!isInputLocked()) {
                    String text = "";
                    // Label 194 shows on 5 of every 10 frames. During the other frames a blank
                    // line stands in when it wraps, so the clock line does not jump.
                    if (Display.frameTick % 10 < 5) {
                        text = Display.label(194);
                    } else if (Display.lineCountFor(194, boxWidth) > 1) {
                        text = text + "\n";
                    }

                    Display.drawTextIn(g,
                            Display.textKey(text + "\n" + Display.label(193) + ":" + timeLeftMs / 1000L),
                            boxX, boxY, boxWidth, Display.lineHeight * lines, 3);
                }
                return;
            }
            // Instructions overlay in the same insets as layoutCenter; soft keys appear only after
            // the box has grown.
            case 2: {
                g.setClip(0, 0, Display.width, Display.height);
                Display.setFont(0);
                int paddingX = Display.width / 30;
                int paddingY = Display.height / 10;
                drawTextBox(g, paddingX, paddingY, Display.width - (paddingX << 1), Display.height - (paddingY << 1), 2);
                if (!isInputLocked()) {
                    Display.drawSoftKeys(g, 1, 9);
                }
                return;
            }
            // Standings overlay, with a plain fill underneath while the sound setting differs.
            case 6:
                g.setClip(0, 0, Display.width, Display.height);
                if (Display.soundEnabled() != soundOn) {
                    g.setColor(5451520);
                    g.fillRect(0, 0, Display.width, Display.height);
                }

                Display.drawStandings(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current mode, the countdown digit or banner sprite, and then either the results or
     * the finish timer.
     */
    static void drawGame(Graphics g) {
        clipToScreen(g);
        switch (gameType) {
            case 0:
                StageHandler.mode0Draw(g);
                break;
            case 1:
                StageHandler.mode1Draw(g);
                break;
            case 2:
                StageHandler.mode2Draw(g);
                break;
            case 3:
                StageHandler.mode3Draw(g);
                break;
            case 4:
                StageHandler.mode4Draw(g);
                break;
            case 5:
                StageHandler.mode5Draw(g);
                break;
            case 6:
                StageHandler.mode6Draw(g);
                break;
            case 7:
                StageHandler.mode7Draw(g);
                break;
            case 8:
                StageHandler.mode8Draw(g);
                break;
            case 9:
                StageHandler.mode9Draw(g);
                break;
            case 10:
                StageHandler.mode10Draw(g);
                break;
            default:
                break;
        }

        if (bannerMs > 0L) {
            clipToScreen(g);
            // The first banner frame (3999) draws nothing. Afterwards, sheet 38 frame 30 shows
            // during the last second and frame seconds+9 before it. Example: bannerMs 2500 → frame
            // 11.
            if (bannerMs != 3999L) {
                int seconds = (int) bannerMs / 1000;
                if (seconds == 0) {
                    Display.sheets[38].drawFrame(g, 30, 0, Display.width / 2, bannerY, 0);
                } else {
                    Display.sheets[38].drawFrame(g, seconds + 9, 0, Display.width / 2, bannerY, 0);
                }
            }
        } else if (bannerSprite != null) {
            bannerSprite.draw(g);
        }

        // The results screen is drawn over the mode and ends the frame, so the finish timer is not
        // drawn under it.
        if (isOver()) {
            drawRoundResults(g);
            return;
        }

        // While the finish timer runs, its whole seconds select the sheet 38 frame drawn at the
        // screen centre.
        if (timerMs > 0L) {
            int seconds = (int) timerMs / 1000;
            Display.sheets[38].drawFrame(g, seconds, 0, Display.width / 2, Display.height / 2, 0);
        }
    }

    /**
     * Alias for drawTimerHint.
     */
    static void drawHint(Graphics g, int flags) {
        drawTimerHint(g, flags);
    }

    /**
     * Draws the time-left label except in results, instructions, demo and on screens 50 and 55.
     */
    static void drawTimerHint(Graphics g, int flags) {
        if (!isOver() && !isShowingInstructions() && !isDemo() && Display.screenId != 50 && Display.screenId != 55) {
            int hintAlign = 3;
            int hintX = Display.width / 2;
            int hintY = Display.height / 2;
            // 8|32 places it bottom-right and 4|32 bottom-left, both 40 px above the bottom edge.
            // Otherwise 4 or 8 choose a side, and 16 or 32 then choose the top or bottom,
            // replacing the anchor. With no flags the label is centred on the screen.
            if ((flags & 8) != 0 && (flags & 32) != 0) {
                hintAlign = 40;
                hintX = Display.width - 1;
                hintY = Display.height - 1;
                hintY -= 40;
            } else if ((flags & 4) != 0 && (flags & 32) != 0) {
                hintAlign = 36;
                hintX = 1;
                hintY = Display.height - 1;
                hintY -= 40;
            } else {
                if ((flags & 4) != 0) {
                    hintAlign = 6;
                    hintX = 1;
                } else if ((flags & 8) != 0) {
                    hintAlign = 10;
                    hintX = Display.width - 1;
                }

                if ((flags & 16) != 0) {
                    hintAlign = 17;
                    hintY = 1;
                    if (Display.soundEnabled()) {
                        hintY = 1 + hudAnimY;
                    }
                } else if ((flags & 32) != 0) {
                    hintAlign = 33;
                    hintY = Display.height - 1;
                }
            }

            Display.setFont(0);
            // The width is measured for a two-digit value, so the box keeps its size as the
            // seconds change; below 10 s a space pads the single digit.
            int hintWidth = Display.widthOf(Display.textKey(Display.label(193) + ":45")) + 2;
            if (timeLeftMs < 10000L) {
                drawLabel(g, Display.label(193) + ": " + timeLeftMs / 1000L, hintX, hintY, hintAlign, hintWidth);
            } else {
                drawLabel(g, Display.label(193) + ":" + timeLeftMs / 1000L, hintX, hintY, hintAlign, hintWidth);
            }
        }
    }

    static void drawGradientRect(Graphics g, int from, int to) {
        drawGradient(g, from, to, 0, 0, Display.width, Display.height);
    }

    /**
     * Fills one row at a time, blending each channel linearly from `from` towards `to`; the last
     * row stops short of `to`. Example: a channel going 200→100 over 4 rows gives 200, 175, 150,
     * 125.
     */
    static void drawGradient(Graphics g, int from, int to, int x, int y, int w, int h) {
        // Channels are split with shifts, and from>>16 keeps any bits above red, so both colours
        // must be plain 24-bit RGB.
        int[] start = new int[]{from >> 16, from >> 8 & 255, from & 255};
        int[] end = new int[]{to >> 16, to >> 8 & 255, to & 255};
        int[] current = new int[]{0, 0, 0};

        for (int row = y; row < y + h; ++row) {
            for (int c = 0; c < 3; ++c) {
                current[c] = start[c] + (end[c] - start[c]) * (row - y) / h;
            }

            g.setColor(current[0], current[1], current[2]);
            g.fillRect(x, row, w, 1);
        }
    }

    /**
     * The HUD runs along the top (flag 16) while sound is enabled, and down the left side (flag 4)
     * otherwise.
     */
    static void drawHud(Graphics g, int first, int second, int third) {
        if (Display.soundEnabled()) {
            drawSlots(g, first, second, third, 16);
        } else {
            drawSlots(g, first, second, third, 4);
        }
    }

    /**
     * Draws each slot's icon, any flash numbers and two values, at positions from computeSlotPos.
     * It does nothing in results, instructions, demo or state 6 unless on screen 80, on screens 50
     * and 55, and on screen 80 with menus 12, 13, 6 or 1.
     */
    static void drawSlots(Graphics g, int first, int second, int third, int flags) {
        if (Display.screenId != 80 && (isOver() || isShowingInstructions() || isDemo() || state == 6)
                || Display.screenId == 50 || Display.screenId == 55
                || Display.screenId == 80 && (Display.menuId == 12 || Display.menuId == 13
                        || Display.menuId == 6 || Display.menuId == 1)) {
            return;
        }

        int[] values = new int[3];
        values[0] = first;
        values[1] = second;
        values[2] = third;
        // Columns span a third of the width plus one; rows are one text line plus 2 pixels.
        int columnWidth = Display.width / 3 + 1;
        int rowHeight = textHeight + 2;
        boolean hideScore = gameType == 10;

        // Slots 0 and 1 swap positions (1 - i), so slot 0 takes the middle place. Icons are drawn
        // 2, 1, 0, so slot 0's icon ends up on top.
        for (int i = 2; i >= 0; i--) {
            int index = i;
            if (i < 2) {
                index = 1 - index;
            }

            int[] pos = computeSlotPos(index, flags, columnWidth, rowHeight, Display.width, Display.height);
            iconSprites[i].setPosition(pos[0], pos[1]);
            updateIcon(i);
            iconSprites[i].draw(g);
        }

        for (int i = 0; i < 3; i++) {
            int index = i;
            if (i < 2) {
                index = 1 - index;
            }

            int[] pos = computeSlotPos(index, flags, columnWidth, rowHeight, Display.width, Display.height);
            int x = pos[0];
            int y = pos[1];
            int score = Display.sprites[i].getValue();
            // On screen 80, each live flash blinks its signed amount on 5 of every 10 frames; a
            // positive amount also shows its button sprite at the same spot.
            for (int j = 0; j < 2; j++) {
                if (Display.screenId == 80 && flashTimers[i][j] != 0) {
                    boolean primary = j == 0;
                    int dx = primary ? piecesDx : distanceDx;
                    int dy = primary ? piecesDy : distanceDy;
                    if (Display.frameTick % 10 < 5) {
                        drawNumber(g, flashTimers[i][j], x + dx, y + dy, true, 0);
                    }

                    if (flashTimers[i][j] > 0) {
                        buttonSprites[(i << 1) + (primary ? 0 : 1)].setPosition(x + dx, y + dy);
                        buttonSprites[(i << 1) + (primary ? 0 : 1)].draw(g);
                    }
                }
            }

            // A negative value hides its number; mode 10 never shows the sprite value.
            if (values[i] >= 0) {
                drawNumber(g, values[i], x + distanceDx, y + distanceDy, false, 8);
            }

            if (!hideScore && score >= 0) {
                drawNumber(g, score, x + piecesDx, y + piecesDy, false, 8);
            }
        }

        clipToScreen(g);
    }

    /**
     * Returns the top-left of the HUD entry at position index 0 to 2. 32|4 stacks a column at the
     * bottom-left with index 2 lowest; 16 spreads three columns across the top; 32 does the same
     * along the bottom, 40 px up; 4 or 8 stack a column at the left or right under the text line.
     * With none of these flags the position stays 0,0. Example: areaW 240, slotW 81, flag 16,
     * index 1 → x = 40 + 80 - hudSlotWidth/2.
     */
    private static int[] computeSlotPos(int index, int flags, int slotW, int slotH, int areaW, int areaH) {
        int[] pos = new int[2];
        if ((flags & 32) != 0 && (flags & 4) != 0) {
            pos[0] = 3;
            pos[1] = Display.height - 40 - 2 - (2 - index) * slotH;
        } else if ((flags & 16) != 0) {
            pos[0] = slotW / 2 + index * (areaW / 3) - (hudSlotWidth >> 1);
            pos[1] = slotH;
        } else if ((flags & 32) != 0) {
            pos[0] = areaW / 3 / 2 + index * (areaW / 3) - (hudSlotWidth >> 1);
            pos[1] = areaH - 40 - slotH / 2;
        } else if ((flags & 4) != 0) {
            pos[0] = 3;
            pos[1] = textHeight + 2 + index * slotH;
        } else if ((flags & 8) != 0) {
            pos[0] = Display.width - slotW - 3;
            pos[1] = textHeight + 2 + index * slotH;
        }

        return pos;
    }

}
