/*
 * Runs the game's whole screen flow as one numbered state machine. paint draws the screen for the
 * current state. handleKey and releaseKey turn key events into selection moves, state changes or
 * held-key flags. update advances timers, play and deferred loading once per frame. Slow loads
 * follow one pattern: code clears ready and picks a loading state, paint draws the loading screen
 * and sets ready, and the next update does the work and moves on. During play, keys only set
 * keyHeld flags; updatePlay acts on fresh presses by comparing them with keyPrev, toggles board
 * marks, checks for a solve and counts play time, while paintFishes animates the background under
 * the board.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * Per-puzzle best times and per-stage percents. They are loaded at the end of the constructor,
     * updated by recordTime after a solve, and read by stage select and puzzle select.
     */
    public BestTimes bestTimes = new BestTimes();
    /**
     * Number of tracked play keys. The slots are 0 fire, 1 up, 2 down, 3 left and 4 right, as
     * mapped in handleGameKey and releaseDirection.
     */
    public static int keyCount = 5;
    /**
     * Live key state during play: set on press by handleGameKey and cleared on release by
     * releaseDirection.
     */
    public boolean[] keyHeld;
    /**
     * keyHeld as copied at the end of the last unsolved play update. A slot that is held now but
     * was not held here counts as a fresh press.
     */
    public boolean[] keyPrev;
    /**
     * Eight background fish. Each row holds x, y, type 0..4, animation frame, paints spent in that
     * frame, and direction 0 or 1.
     */
    public int[][] fishes;
    /**
     * Set once the stage, lock and title images are loaded. enterMenu detours through loading
     * state 3 until it is true, and nothing here clears it again.
     */
    public boolean imagesLoaded;
    /**
     * Current screen: 0 splash, 1 in-game menu, 2, 3, 12, 14 and 15 loading steps, 4 menu entry, 5
     * title menu, 6 options, 7 credits, 8 help, 9 exit prompt, 10 language list, 11 sound dialog,
     * 13 play, 16 stage select, 17 puzzle select, 18 ending, 19 and 20 in-game confirmations, 21
     * resume prompt.
     */
    public int state;
    /**
     * Highlighted entry of the current list, wrapped into 0..itemCount-1 by handleSelectKey. It
     * also serves as the stage number in stage select, the puzzle number in puzzle select and the
     * language number in the language list.
     */
    public int selection;
    /**
     * Entry count used for the selection wrap. paintMenuItems overwrites it with the number of
     * entries it draws, so a value set when changing state only lasts until that screen's first
     * paint.
     */
    public int itemCount;
    /**
     * Counts update calls. Blinking arrows, prompt text and dialog outlines are hidden whenever it
     * is a multiple of 5, that is one frame in five.
     */
    public int frameCount;
    /**
     * Index of the first of the two credit lines on display; it only takes even values.
     */
    public int creditLine;
    public int creditFrame;
    public String[] creditLines;
    /**
     * Help page on display. Leaving help does not reset it, so the next visit reopens on the same
     * page.
     */
    public int pageIndex;
    public int lastPage;
    /**
     * Paints left for the check message and flashing error cells after key -6 during play. Any
     * play key sets it back to zero.
     */
    public int messageTimer;
    /**
     * Set when validate succeeds during play. It stops input and play time until the ending
     * screen, and loadGame clears it.
     */
    public boolean solved;
    /**
     * Updates left between a solve and the ending screen; it is set to 20 when the solve is found.
     */
    public int timer;
    /**
     * Created on the first loadGame and reused for every later game.
     */
    public PuzzleBoard board;
    /**
     * Cursor column and row, kept inside the board by the wrap in updatePlay.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Stage chosen in stage select. Together with selectedPuzzle it chooses the puzzle and the
     * best-time slot.
     */
    public int stage;
    public int selectedPuzzle;
    /**
     * Frame of the four-frame wave sheet on show. waveTick counts down three paints per frame.
     */
    public int waveFrame;
    public int waveTick;

    /**
     * firstStart sends the first start through the language list. The dialog
     * runs first, with sound preselected from the saved option.
     */
    public GameScreen(App parentApp, boolean firstStart) {
        this.fishes = new int[8][6];
        this.frameCount = 0;
        this.creditLine = 0;
        this.creditFrame = 0;
        this.creditLines = new String[] { "Developed by", "PIXELCOVE", "Programming", "Alex Marin",
            "Graphics", "Jun Sato", "Music", "Paolo Rinaldi", "Add. Programming", "Nico Berti",
            "Special Thanks", "Sam Porter", " ", "support", "@pixelcove.example", " ", "www.", "pixelcove",
            ".example", " ", " " };
        this.pageIndex = 0;
        this.lastPage = 1;
        this.messageTimer = 0;
        this.solved = false;
        this.timer = 20;
        this.cursorX = 0;
        this.cursorY = 0;
        this.stage = 0;
        this.selectedPuzzle = 0;
        this.waveFrame = 0;
        this.waveTick = 3;
        this.firstStart = firstStart;
        this.imagesLoaded = false;
        // ready starts cleared; loading states 2, 3, 12, 14 and 15 wait for paint to set it before
        // doing their work.
        super.ready = false;
        // Only the images needed before play are loaded here: the dialog, flags, footer, floor,
        // arrow, transition, font and digit images. Stage, lock and title images come from
        // loadMenuImages and play images from loadGame, and the dialog and flags images are
        // dropped once those screens are left.
        this.imageLoader = new ImageLoader();
        super.dialogImage = this.imageLoader.loadImage((byte)28);
        this.flagsImage = this.imageLoader.loadImage((byte)17);
        this.footerLeft = this.imageLoader.loadImage((byte)4);
        this.footerTile = this.imageLoader.loadImage((byte)5);
        this.footerRight = this.imageLoader.loadImage((byte)6);
        this.floorTile = this.imageLoader.loadImage((byte)27);
        this.arrowImage = this.imageLoader.loadImage((byte)18);
        this.transitionImages[0] = this.imageLoader.loadImage((byte)0);
        this.transitionImages[1] = this.imageLoader.loadImage((byte)1);
        this.transitionImages[2] = this.imageLoader.loadImage((byte)2);
        super.sFontImage = this.imageLoader.loadImage((byte)25);
        this.sFont1Image = this.imageLoader.loadImage((byte)26);
        this.numbersImage = this.imageLoader.loadImage((byte)21);
        this.app = parentApp;
        // Asks the VM to reclaim memory left over from the image loads before the rest of the
        // setup.
        System.gc();
        this.init(parentApp);
        // The first screen is the two-entry sound dialog. The highlight starts on the first box
        // when sound is already on, and activating stores sound as on only for selection 0, so
        // pressing Ok at once keeps the saved setting.
        this.state = 11;
        this.itemCount = 2;
        if (super.app.options.soundEnabled) {
            this.selection = 0;
        }
        else {
            this.selection = 1;
        }
        // Both key arrays are sized by keyCount, and clearKeys starts every slot as false.
        this.keyHeld = new boolean[GameScreen.keyCount];
        this.keyPrev = new boolean[GameScreen.keyCount];
        this.clearKeys();
        // Each of the five fish types gets its frame offset, frame duration and per-frame x and y
        // step tables from BaseScreen. paintFishes indexes all four by type, then by the fish's
        // current frame.
        super.offsets[0] = BaseScreen.type0Offsets;
        super.durations[0] = BaseScreen.type0Durations;
        super.stepX[0] = BaseScreen.type0StepX;
        super.stepY[0] = BaseScreen.type0StepY;
        super.offsets[1] = BaseScreen.type1Offsets;
        super.durations[1] = BaseScreen.type1Durations;
        super.stepX[1] = BaseScreen.type1StepX;
        super.stepY[1] = BaseScreen.type1StepY;
        super.offsets[2] = BaseScreen.type2Offsets;
        super.durations[2] = BaseScreen.type2Durations;
        super.stepX[2] = BaseScreen.type2StepX;
        super.stepY[2] = BaseScreen.type2StepY;
        super.offsets[3] = BaseScreen.type3Offsets;
        super.durations[3] = BaseScreen.type3Durations;
        super.stepX[3] = BaseScreen.type3StepX;
        super.stepY[3] = BaseScreen.type3StepY;
        super.offsets[4] = BaseScreen.type4Offsets;
        super.durations[4] = BaseScreen.type4Durations;
        super.stepX[4] = BaseScreen.type4StepX;
        super.stepY[4] = BaseScreen.type4StepY;
        // Loads stored times and percents before stage select or puzzle select can read them.
        this.bestTimes.load();
    }

    /**
     * Dispatches on state, and each screen method draws the whole frame. Any exception is caught
     * and dropped, so drawing for that frame simply ends at the failing call.
     */
    public final void paint(final Graphics graphics) {
        try {
            switch (this.state) {
                case 0: {
                    this.paintSplash(graphics);
                    break;
                }
                case 1: {
                    this.paintMenu(graphics);
                    break;
                }
                case 13: {
                    this.paintBoard(graphics);
                    break;
                }
                // State 4 also shows the loading screen but does not set ready, because its update
                // calls enterMenu without waiting.
                case 4: {
                    this.paintLoading(graphics);
                    break;
                }
                // loading states: the loading screen is drawn once before the work starts
                case 2:
                case 3:
                case 12:
                case 14:
                case 15: {
                    this.paintLoading(graphics);
                    // Setting ready here lets update run the matching load on its next call, after
                    // this loading frame has reached the screen.
                    super.ready = true;
                    break;
                }
                case 5: {
                    this.paintTitle(graphics);
                    break;
                }
                case 17: {
                    this.paintPuzzleSelect(graphics);
                    break;
                }
                case 18: {
                    this.paintEnding(graphics);
                    break;
                }
                case 16: {
                    this.paintStageSelect(graphics);
                    break;
                }
                case 10: {
                    this.paintLanguageList(graphics);
                    break;
                }
                case 11: {
                    this.paintDialog(graphics);
                    break;
                }
                case 6: {
                    this.paintOptions(graphics);
                    break;
                }
                case 21: {
                    this.paintResumePrompt(graphics);
                    break;
                }
                case 7: {
                    this.paintCredits(graphics);
                    break;
                }
                case 8: {
                    this.paintHelp(graphics);
                    break;
                }
                case 9: {
                    // States 9, 20 and 19 share one prompt layout, each with its own text line
                    // followed by a question mark.
                    this.paintMessage(graphics, super.app.options.lines[7] + "?");
                    break;
                }
                case 20: {
                    this.paintMessage(graphics, super.app.options.lines[32] + "?");
                    break;
                }
                case 19: {
                    this.paintMessage(graphics, super.app.options.lines[33] + "?");
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Routes a key press by state. Most list screens share handleSelectKey, play keys go to
     * handleGameKey, and help has its own paging.
     */
    public final void handleKey(final int keyCode, final int gameAction) {
        switch (this.state) {
            // Any key during the splash moves it on through skipIntro.
            case 0: {
                this.skipIntro();
                break;
            }
            case 11:
            case 16:
            case 17: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 5: {
                // On the title, the first key only dismisses the prompt; keys after that drive the
                // five-entry menu.
                if (super.promptShown) {
                    super.promptShown = false;
                    break;
                }
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 13: {
                this.handleGameKey(keyCode, gameAction);
                break;
            }
            case 19:
            case 20: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 7: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 9: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 6: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 1: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 10: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 21: {
                this.handleSelectKey(keyCode, gameAction);
                break;
            }
            case 8: {
                this.handleHelpKey(keyCode, gameAction);
                break;
            }
            case 18: {
                if (keyCode == -6) {
                    this.enterMenu();
                }
                // From the ending, every key lands in stage select with the finished stage
                // highlighted, because these assignments run after the check whatever the key was.
                this.selection = this.stage;
                this.state = 16;
                break;
            }
        }
    }

    /**
     * Only play tracks releases. Clearing the held flag lets the next press of that key count as
     * new.
     */
    public final void releaseKey(final int keyCode, final int gameAction) {
        switch (this.state) {
            case 13: {
                this.releaseDirection(gameAction);
                break;
            }
        }
    }

    /**
     * Called once per frame. It advances frameCount, runs the current state's per-frame work, and
     * always steps the transition effect last.
     */
    public final void update() {
        ++this.frameCount;
        switch (this.state) {
            case 0: {
                this.updateIntro();
                break;
            }
            case 3: {
                // Waits until paint has shown the loading screen, then loads the menu images;
                // state 4 enters the menu on the next update.
                if (super.ready) {
                    this.loadMenuImages();
                    this.state = 4;
                    break;
                }
                break;
            }
            case 12: {
                if (super.ready) {
                    // Reloads the text lines after a language change, then returns to options.
                    super.app.options.loadLines();
                    this.state = 6;
                    break;
                }
                break;
            }
            case 4: {
                this.enterMenu();
                break;
            }
            case 13: {
                this.updatePlay();
                break;
            }
            case 2: {
                if (super.ready) {
                    // Loads the splash image; loadSplash also restarts the splash at step 0.
                    this.loadSplash();
                    this.state = 0;
                    break;
                }
                break;
            }
            case 15: {
                if (super.ready) {
                    // loadGame switches to play state 13 itself once the board is ready.
                    this.loadGame();
                    break;
                }
                break;
            }
            case 14: {
                if (super.ready) {
                    // initStage runs before enterMenu. enterMenu may still detour through state 3
                    // if the menu images are not loaded yet.
                    this.initStage();
                    this.enterMenu();
                    break;
                }
                break;
            }
        }
        super.transition.update();
    }

    private void paintSplash(final Graphics graphics) {
        // The current intro image is centered on a white background, with >> 1 halving its width
        // and height.
        this.fillBackground(16777215, graphics);
        graphics.drawImage(super.introImages[super.introStep], super.centerX - (super.introImages[super.introStep].getWidth() >> 1), super.centerY - (super.introImages[super.introStep].getHeight() >> 1), 20);
    }

    private void paintMenu(final Graphics graphics) {
        super.transition.paint(graphics);
        // In-game menu entries, in the order of activateSelection's state 1 cases: 0 returns to
        // play, 1 opens the clear-marks prompt and 2 opens the leave-game prompt.
        final int[] items = { 31, 32, 7 };
        this.paintMenuItems(graphics, items);
    }

    private void paintLoading(final Graphics graphics) {
        this.fillBackground(5079295, graphics);
        this.drawLine(graphics, super.app.options.lines[16], super.centerY);
    }

    private void paintPuzzleSelect(final Graphics graphics) {
        super.transition.paint(graphics);
        // The footer strip sits 50 pixels above the bottom. The tile loop draws one extra tile so
        // a partial last tile reaches the right edge: width 176 with 16-pixel tiles draws 12 tiles
        // over 192 pixels. The end caps are then drawn over both ends.
        final int y = super.screenHeight - 50;
        for (int i = 0; i < super.screenWidth / super.footerTile.getWidth() + 1; ++i) {
            graphics.drawImage(super.footerTile, super.footerTile.getWidth() * i, y - 8, 20);
        }
        graphics.drawImage(super.footerLeft, 0, y - 8, 20);
        graphics.drawImage(super.footerRight, super.screenWidth - super.footerRight.getWidth(), y - 8, 20);
        // Shows the 1-based puzzle number. selection runs 0..19 here because activateSelection set
        // itemCount to 20 and this screen never calls paintMenuItems.
        this.drawCenteredText(graphics, super.app.options.lines[42] + " " + (this.selection + 1), y);
        if (this.frameCount % 5 != 0) {
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y - 2, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y - 2, 20);
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y + 10, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y + 10 - 6, 20);
        }
        this.drawLine(graphics, super.app.options.lines[45], 50);
        // Twenty slots per stage: stage 2 with puzzle 5 (selection 4) reads slot 44. A zero slot
        // means no time is recorded, and the best-time lines stay hidden.
        final int best = this.bestTimes.times[this.selection + this.stage * 20];
        if (best != 0) {
            this.drawLine(graphics, super.app.options.lines[46], 70);
            // best time is stored in tenths of a second, shown as mm:ss
            this.drawLine(graphics, "" + (best / 10 / 60 / 10 % 10) + "" + (best / 10 / 60 % 10) + ":" + (best / 10 % 60 / 10 % 10) + "" + (best / 10 % 60 % 10), 82);
        }
        this.paintFooter(graphics);
    }

    private void paintStageSelect(final Graphics graphics) {
        super.transition.paint(graphics);
        // The stage picture is centered and raised 20 pixels, and the lock image is centered on
        // the same point.
        final int imageX = super.centerX - (super.stageImages[this.selection].getWidth() >> 1);
        final int imageY = super.centerY - (super.stageImages[this.selection].getHeight() >> 1) - 20;
        final int lockX = super.centerX - (super.lockImage.getWidth() >> 1);
        final int lockY = super.centerY - (super.lockImage.getHeight() >> 1) - 20;
        final int[] items = { 26, 27, 28 };
        graphics.drawImage(super.stageImages[this.selection], imageX, imageY, 20);
        // Stages after the first are drawn locked until the previous stage's percent reaches 51.
        // activateSelection opens a stage at the same threshold, above 50.
        if (this.selection > 0 && this.bestTimes.percents[this.selection - 1] < 51) {
            graphics.drawImage(super.lockImage, lockX, lockY, 20);
        }
        // The stage's percent, followed by a text line, is centered 20 pixels above the picture.
        this.drawCenteredText(graphics, "" + this.bestTimes.percents[this.selection] + super.app.options.lines[44], super.centerX, imageY - 20);
        this.paintMenuItems(graphics, items);
    }

    private void paintTitle(final Graphics graphics) {
        this.fillBackground(5079295, graphics);
        // While the prompt shows, a title image taller than the screen is drawn top-aligned and a
        // shorter one is centered. A blinking text line is drawn over a cleared 18-pixel strip at
        // the bottom.
        if (super.promptShown) {
            if (super.titleImage.getHeight() > super.screenHeight) {
                graphics.drawImage(super.titleImage, super.centerX - (super.titleImage.getWidth() >> 1), 0, 20);
            }
            else {
                graphics.drawImage(super.titleImage, super.centerX - (super.titleImage.getWidth() >> 1), super.centerY - (super.titleImage.getHeight() >> 1), 20);
            }
            if (this.frameCount % 5 != 0) {
                graphics.setColor(5079295);
                graphics.fillRect(0, super.screenHeight - 18, super.screenWidth, 18);
                this.drawCenteredText(graphics, super.app.options.lines[13], super.centerX, super.screenHeight - 14);
            }
        }
        else {
            graphics.drawImage(super.titleImage, 0, 0, 20);
            // Main menu entries, in the order of activateSelection's state 5 cases 0 to 4.
            final int[] items = { 20, 5, 8, 6, 7 };
            this.paintMenuItems(graphics, items);
        }
    }

    /**
     * Draws the footer strip with the selected entry's text and blinking arrows, then the floor
     * and the soft-key labels. Because it sets itemCount on every call, it is what bounds
     * handleSelectKey's wrap on these screens.
     */
    private void paintMenuItems(final Graphics graphics, final int[] items) {
        this.itemCount = items.length;
        if (items == null) {
            return;
        }
        final int y = super.screenHeight - 50;
        for (int i = 0; i < super.screenWidth / super.footerTile.getWidth() + 1; ++i) {
            graphics.drawImage(super.footerTile, super.footerTile.getWidth() * i, y - 8, 20);
        }
        graphics.drawImage(super.footerLeft, 0, y - 8, 20);
        graphics.drawImage(super.footerRight, super.screenWidth - super.footerRight.getWidth(), y - 8, 20);
        // selection picks which item's text is shown in the footer strip; it must be below
        // items.length.
        this.drawCenteredText(graphics, super.app.options.lines[items[this.selection]], y);
        // The arrow image is drawn through two 10 by 6 clips: its top six rows just above the
        // text, and its next six rows, shifted up by 6, just below it. Both are hidden one frame
        // in five.
        if (this.frameCount % 5 != 0) {
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y - 2, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y - 2, 20);
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y + 10, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y + 10 - 6, 20);
        }
        this.paintFooter(graphics);
    }

    private void paintFloor(final Graphics graphics) {
        // Resets the clip to the full screen first, since callers leave small clips set for arrows
        // and sprites. Then floorTileCount tiles are laid along the bottom edge.
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int i = 0; i < super.floorTileCount; ++i) {
            graphics.drawImage(super.floorTile, i * super.floorTile.getWidth(), super.screenHeight - super.floorTile.getHeight(), 20);
        }
    }

    /**
     * The left label is text 29 in options and text 17 elsewhere. The right label is text 7 on the
     * title and text 18 elsewhere, right-aligned 3 pixels from the edge. Both sit 10 pixels above
     * the bottom.
     */
    private void paintFooter(final Graphics graphics) {
        this.paintFloor(graphics);
        if (this.state == 6) {
            this.drawText(graphics, super.app.options.lines[29], 3, super.screenHeight - 9 - 1);
        }
        else {
            this.drawText(graphics, super.app.options.lines[17], 3, super.screenHeight - 9 - 1);
        }
        if (this.state == 5) {
            this.drawText(graphics, super.app.options.lines[7], super.screenWidth - 3 - this.textWidth(super.app.options.lines[7]), super.screenHeight - 9 - 1);
        }
        else {
            this.drawText(graphics, super.app.options.lines[18], super.screenWidth - 3 - this.textWidth(super.app.options.lines[18]), super.screenHeight - 9 - 1);
        }
    }

    private void paintOptions(final Graphics graphics) {
        super.transition.paint(graphics);
        // Each entry switches to its other text when that option is off: 9 becomes 11 for sound
        // and 10 becomes 12 for vibrate. Only two entries are drawn, so paintMenuItems sets
        // itemCount to 2.
        final int[] items = { 9, 10 };
        if (!super.app.options.vibrateEnabled) {
            items[1] = 12;
        }
        if (!super.app.options.soundEnabled) {
            items[0] = 11;
        }
        this.paintMenuItems(graphics, items);
    }

    private void paintCredits(final Graphics graphics) {
        this.fillBackground(5623039, graphics);
        // A 20-pixel header bar carries the app version.
        graphics.setColor(100, 100, 250);
        graphics.fillRect(0, 0, super.screenWidth, 20);
        this.drawText(graphics, "Hitori ver. " + super.app.info.version, 5, 5);
        final int y = super.centerY - 12;
        this.drawCenteredText(graphics, this.creditLines[this.creditLine], super.centerX, y);
        this.drawCenteredText(graphics, this.creditLines[this.creditLine + 1], super.centerX, y + 12);
        // Timing runs off paints, not updates: a pair stays for 26 paints, then the next pair
        // shows. Pairs start at 0, 2, ... 18, and reaching 20 wraps back to 0.
        if (++this.creditFrame > 25) {
            this.creditFrame = 0;
            this.creditLine += 2;
            // wrap when the next pair would run past the end
            if (this.creditLine + 1 > this.creditLines.length - 1) {
                this.creditLine = 0;
            }
        }
        this.paintFloor(graphics);
        this.drawText(graphics, super.app.options.lines[18], 3, super.screenHeight - 10);
    }

    private void paintHelp(final Graphics graphics) {
        // Rows that fit between header and footer at 12 pixels each; pages run 0..lastPage
        // and the label shows lastPage + 1.
        final int rows = (super.screenHeight - 55) / 12;
        this.lastPage = 49 / rows;
        this.fillBackground(5623039, graphics);
        graphics.setColor(100, 100, 250);
        graphics.fillRect(0, 0, super.screenWidth, 20);
        this.drawText(graphics, super.app.options.lines[6], 5, 5);
        for (int i = 0; i < rows; ++i) {
            final int line = 47 + i + this.pageIndex * rows;
            // Help text runs from line 47 up to but not including 96, so the last page may show
            // blank rows.
            if (line < 96) {
                this.drawCenteredText(graphics, super.app.options.lines[line], super.centerX, 25 + i * 12);
            }
        }
        // The page counter appears only when there is more than one page. Each arrow appears only
        // when there is another page in its direction.
        final int y = super.screenHeight - 28;
        if (this.lastPage != 0) {
            this.drawLine(graphics, "" + (this.pageIndex + 1) + "/" + (this.lastPage + 1), y);
        }
        if (this.pageIndex > 0) {
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y - 5, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y - 5, 20);
        }
        if (this.pageIndex < this.lastPage) {
            graphics.setClip(super.screenWidth - super.arrowImage.getWidth() - 8, y + 7, 10, 6);
            graphics.drawImage(super.arrowImage, super.screenWidth - super.arrowImage.getWidth() - 8, y + 7 - 6, 20);
        }
        this.paintFloor(graphics);
        this.drawText(graphics, super.app.options.lines[18], 3, super.screenHeight - 10);
    }

    private void paintResumePrompt(final Graphics graphics) {
        this.fillBackground(5079295, graphics);
        // Seven text lines, 35 to 41, are drawn 10 pixels apart from y = 20, with labels 14 and 15
        // in the bottom corners.
        for (int i = 0; i < 7; ++i) {
            this.drawLine(graphics, super.app.options.lines[35 + i], 20 + i * 10);
        }
        this.paintFloor(graphics);
        this.drawText(graphics, super.app.options.lines[14], 3, super.screenHeight - 9 - 1);
        this.drawText(graphics, super.app.options.lines[15], super.screenWidth - 3 - this.textWidth(super.app.options.lines[15]), super.screenHeight - 9 - 1);
    }

    /**
     * Shared prompt layout: the message at the vertical center and labels 14 and 15 at the bottom
     * corners.
     */
    private void paintMessage(final Graphics graphics, final String s) {
        this.fillBackground(5079295, graphics);
        this.drawLine(graphics, s, super.centerY);
        this.paintFloor(graphics);
        this.drawText(graphics, super.app.options.lines[14], 3, super.screenHeight - 9 - 1);
        this.drawText(graphics, super.app.options.lines[15], super.screenWidth - 3 - this.textWidth(super.app.options.lines[15]), super.screenHeight - 9 - 1);
    }

    private void paintLanguageList(final Graphics graphics) {
        this.fillBackground(5079295, graphics);
        graphics.setColor(187);
        // The selection box is two nested outlines around the selected flag; the flags image holds
        // five flags stacked vertically.
        graphics.drawRect(super.centerX - (super.flagsImage.getWidth() >> 1) - 2, 15 + (5 + super.flagsImage.getHeight() / 5) * this.selection - 2, super.flagsImage.getWidth() + 3, super.flagsImage.getHeight() / 5 + 3);
        graphics.drawRect(super.centerX - (super.flagsImage.getWidth() >> 1) - 3, 15 + (5 + super.flagsImage.getHeight() / 5) * this.selection - 3, super.flagsImage.getWidth() + 5, super.flagsImage.getHeight() / 5 + 5);
        // The row pitch is one flag height plus 5, starting at y = 15. With a 100-pixel image each
        // flag is 20 tall, so row 2 sits at y = 65 and the image is drawn at 65 - 40 = 25, which
        // puts its third strip inside the clip.
        for (int i = 0; i < 5; ++i) {
            graphics.setClip(super.centerX - (super.flagsImage.getWidth() >> 1), 15 + (5 + super.flagsImage.getHeight() / 5) * i, super.flagsImage.getWidth(), super.flagsImage.getHeight() / 5);
            // Each flag is clipped to one fifth of the image height and the image is shifted up so
            // the flag for row i shows inside its clip.
            graphics.drawImage(super.flagsImage, super.centerX - (super.flagsImage.getWidth() >> 1), 15 + (5 + super.flagsImage.getHeight() / 5) * i - super.flagsImage.getHeight() / 5 * i, 20);
        }
        this.paintFloor(graphics);
        // Activating stores selection 0..4 as the language number.
        this.drawText(graphics, "Ok", 3, super.screenHeight - 10);
    }

    private void paintDialog(final Graphics graphics) {
        this.fillBackground(5079295, graphics);
        graphics.setColor(187);
        // Selection 0 outlines the upper box and selection 1 the lower one; the outline is hidden
        // one frame in five.
        if (this.frameCount % 5 != 0) {
            if (this.selection == 0) {
                graphics.drawRect(super.centerX - (super.dialogImage.getWidth() >> 2) - 2, super.centerY - super.dialogImage.getHeight() - 5 - 2, (super.dialogImage.getWidth() >> 1) + 3, super.dialogImage.getHeight() + 3);
                graphics.drawRect(super.centerX - (super.dialogImage.getWidth() >> 2) - 3, super.centerY - super.dialogImage.getHeight() - 5 - 3, (super.dialogImage.getWidth() >> 1) + 5, super.dialogImage.getHeight() + 5);
            }
            else {
                graphics.drawRect(super.centerX - (super.dialogImage.getWidth() >> 2) - 2, super.centerY + 5 - 2, (super.dialogImage.getWidth() >> 1) + 3, super.dialogImage.getHeight() + 3);
                graphics.drawRect(super.centerX - (super.dialogImage.getWidth() >> 2) - 3, super.centerY + 5 - 3, (super.dialogImage.getWidth() >> 1) + 5, super.dialogImage.getHeight() + 5);
            }
        }
        // The dialog image is split into left and right halves. The left half is clipped above the
        // center line. The right half is clipped below it by shifting the whole image left by half
        // its width.
        graphics.setClip(super.centerX - (super.dialogImage.getWidth() >> 2), super.centerY - super.dialogImage.getHeight() - 5, super.dialogImage.getWidth() >> 1, super.dialogImage.getHeight());
        graphics.drawImage(super.dialogImage, super.centerX - (super.dialogImage.getWidth() >> 2), super.centerY - super.dialogImage.getHeight() - 5, 20);
        graphics.setClip(super.centerX - (super.dialogImage.getWidth() >> 2), super.centerY + 5, super.dialogImage.getWidth() >> 1, super.dialogImage.getHeight());
        graphics.drawImage(super.dialogImage, super.centerX - (super.dialogImage.getWidth() >> 2) - (super.dialogImage.getWidth() >> 1), super.centerY + 5, 20);
        this.paintFloor(graphics);
        this.drawText(graphics, "Ok", 3, super.screenHeight - 10);
    }

    /**
     * step records how far the frame got, and the catch prints it together with the background
     * image, so a failing draw can be located. Drawing stops at the failure for that frame only.
     */
    private void paintBoard(final Graphics graphics) {
        int step = 0;
        try {
            this.fillBackground(5079295, graphics);
            graphics.drawImage(this.boardBackground, 0, 0, 20);
            step = 1;
            this.paintFishes(graphics);
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            // The board is centered: with 8 columns of 20 pixels, cols * cellSize >> 1 is 80, so
            // the left edge is centerX - 80. paintError uses the same origin.
            this.board.paint(graphics, super.centerX - (this.board.cols * this.board.cellSize >> 1), super.centerY - (this.board.rows * this.board.cellSize >> 1), this);
            step = 2;
            final int timerX = super.screenWidth - this.timerImage.getWidth();
            graphics.drawImage(this.timerImage, timerX, 10, 20);
            // playTime counts frames, and the digits treat it as tenths of a second: 754 gives 75
            // seconds, shown as 01:15.
            this.drawText(graphics, "" + (this.board.playTime / 10 / 60 / 10 % 10) + "" + (this.board.playTime / 10 / 60 % 10) + ":" + (this.board.playTime / 10 % 60 / 10 % 10) + "" + (this.board.playTime / 10 % 60 % 10), timerX + 6, 13);
            step = 3;
            // After a check request, the message bar shows for up to 60 paints, and the error
            // cells flash on every third paint as the counter runs down.
            if (this.messageTimer > 0) {
                --this.messageTimer;
                if (this.messageTimer % 3 == 0) {
                    this.board.paintError(graphics, super.centerX - (this.board.cols * this.board.cellSize >> 1), super.centerY - (this.board.rows * this.board.cellSize >> 1));
                }
                graphics.setColor(180, 180, 20);
                graphics.fillRect(0, super.screenHeight - 32, super.screenWidth, 11);
                // The message text is the line indexed by board.errorCode.
                this.drawLine(graphics, super.app.options.lines[this.board.errorCode], super.screenHeight - 30);
            }
            step = 4;
            this.paintFloor(graphics);
            this.drawText(graphics, super.app.options.lines[21], 2, super.screenHeight - 9 - 1);
            this.drawText(graphics, super.app.options.lines[30], super.screenWidth - this.textWidth(super.app.options.lines[30]) - 2, super.screenHeight - 9 - 1);
            step = 5;
        }
        catch (Exception ex) {
            System.out.println("exc step=" + step + " back=" + this.boardBackground);
        }
    }

    /**
     * Draws a heading line and the centered ending picture over the running transition, with one
     * soft-key label at the bottom.
     */
    private void paintEnding(final Graphics graphics) {
        super.transition.paint(graphics);
        this.drawLine(graphics, super.app.options.lines[34], 10);
        graphics.drawImage(this.endingImage, super.centerX - (this.endingImage.getWidth() >> 1), super.centerY - (this.endingImage.getHeight() >> 1), 20);
        this.paintFloor(graphics);
        this.drawText(graphics, super.app.options.lines[31], 2, super.screenHeight - 9 - 1);
    }

    /**
     * Advances the splash in ticks of 90. Starting from 0, nineteen calls reach 1710; the
     * twentieth resets the tick and moves to introStep 1, which ends the splash. The tick stops
     * growing once introStep is 1.
     */
    private void updateIntro() {
        if (super.introTick > 1700) {
            super.introTick = 0;
            ++super.introStep;
        }
        else if (super.introStep != 1) {
            super.introTick += 90;
        }
        if (super.introImages == null) {
            return;
        }
        if (super.introStep < 1) {
            return;
        }
        // After the splash, a first start goes to the five-item language list; otherwise stage data
        // loads through state 14.
        if (this.firstStart) {
            this.itemCount = 5;
            this.selection = 0;
            this.state = 10;
            return;
        }
        // Clearing ready makes state 14 wait for a loading paint. The flags image is dropped
        // because the language list is skipped on later starts.
        super.ready = false;
        super.flagsImage = null;
        this.state = 14;
    }

    /**
     * Runs one play frame. After a solve, input stops and timer counts down from 20. When it drops
     * below zero 21 updates later, the save is deleted, the time is recorded, a transition starts
     * and the ending is shown.
     */
    private void updatePlay() {
        if (this.solved) {
            --this.timer;
            if (this.timer < 0) {
                PuzzleBoard.deleteSaved();
                this.bestTimes.recordTime(this.board);
                super.transition.start(super.transitionImages[Math.abs(super.random.nextInt() % 3)], super.screenWidth, super.screenHeight, 2, 2, 0);
                this.state = 18;
                return;
            }
        }
        else {
            // react only to keys that were pressed since the last frame
            if (this.keyHeld[1] && !this.keyPrev[1]) {
                --this.cursorY;
            }
            if (this.keyHeld[2] && !this.keyPrev[2]) {
                ++this.cursorY;
            }
            if (this.keyHeld[3] && !this.keyPrev[3]) {
                --this.cursorX;
            }
            if (this.keyHeld[4] && !this.keyPrev[4]) {
                ++this.cursorX;
            }
            // The cursor wraps at the edges: left from column 0 lands on cols - 1, and right from
            // cols - 1 returns to 0; rows behave the same.
            if (this.cursorX < 0) {
                this.cursorX = this.board.cols - 1;
            }
            if (this.cursorY < 0) {
                this.cursorY = this.board.rows - 1;
            }
            if (this.cursorX > this.board.cols - 1) {
                this.cursorX = 0;
            }
            if (this.cursorY > this.board.rows - 1) {
                this.cursorY = 0;
            }
            // Fire toggles the mark under the cursor between 0 and 1. Every toggle re-runs
            // validate, so a solve is caught the moment the last mark is set.
            if (this.keyHeld[0] && !this.keyPrev[0]) {
                if (this.board.marks[this.cursorX][this.cursorY] == 0) {
                    this.board.marks[this.cursorX][this.cursorY] = 1;
                }
                else {
                    this.board.marks[this.cursorX][this.cursorY] = 0;
                }
                if (this.board.validate()) {
                    this.playSound(1);
                    this.solved = true;
                    this.timer = 20;
                }
            }
            // Copying the live keys marks them as seen, so a held key acts once per press rather
            // than every frame.
            for (int i = 0; i < GameScreen.keyCount; ++i) {
                this.keyPrev[i] = this.keyHeld[i];
            }
            // playTime grows by one every unsolved frame and is shown as tenths of a second.
            ++this.board.playTime;
        }
    }

    /**
     * Key-driven form of updateIntro's exit. Before introStep 1 it only advances the step and
     * leaves updateIntro to switch state on its next call. From step 1 on it switches state
     * itself: to the language list on a first start, otherwise to loading state 14.
     */
    private void skipIntro() {
        if (super.introStep < 1) {
            ++super.introStep;
            return;
        }
        if (this.firstStart) {
            this.itemCount = 5;
            this.selection = 0;
            this.state = 10;
            return;
        }
        super.ready = false;
        this.state = 14;
    }

    /**
     * Key -6 leaves help for the title menu without a transition. Down and up move within
     * 0..lastPage and do nothing at either end.
     */
    private void handleHelpKey(final int keyCode, final int gameAction) {
        if (keyCode == -6) {
            this.selection = 0;
            this.state = 5;
            return;
        }
        if (gameAction == Canvas.DOWN && this.pageIndex < this.lastPage) {
            ++this.pageIndex;
            return;
        }
        if (gameAction == Canvas.UP && this.pageIndex > 0) {
            --this.pageIndex;
        }
    }

    /**
     * Shared list handling: key -7 goes back, and key -6 or fire activates. Down and up move the
     * selection with wrap-around: with itemCount 3, down from 2 goes to 0 and up from 0 goes to 2.
     */
    private void handleSelectKey(final int keyCode, final int gameAction) {
        if (keyCode == -7) {
            this.back();
            return;
        }
        if (keyCode == -6 || gameAction == Canvas.FIRE) {
            this.activateSelection();
            return;
        }
        if (gameAction == Canvas.DOWN) {
            ++this.selection;
            if (this.selection > this.itemCount - 1) {
                this.selection = 0;
                return;
            }
        }
        else if (gameAction == Canvas.UP) {
            --this.selection;
            if (this.selection < 0) {
                this.selection = this.itemCount - 1;
            }
        }
    }

    /**
     * Any play key first clears the check message. Key -7 opens the in-game menu. Key -6 runs
     * validate, vibrates and shows the result for 60 paints. Direction and fire keys only set held
     * flags for updatePlay to act on.
     */
    private void handleGameKey(final int keyCode, final int gameAction) {
        this.messageTimer = 0;
        if (keyCode == -7) {
            this.toggleBoard();
            return;
        }
        if (keyCode == -6) {
            this.board.validate();
            this.vibrate(400);
            this.messageTimer = 60;
            return;
        }
        if (gameAction == Canvas.UP) {
            this.keyHeld[1] = true;
        }
        else if (gameAction == Canvas.DOWN) {
            this.keyHeld[2] = true;
        }
        else if (gameAction == Canvas.LEFT) {
            this.keyHeld[3] = true;
        }
        else if (gameAction == Canvas.RIGHT) {
            this.keyHeld[4] = true;
        }
        else if (gameAction == Canvas.FIRE) {
            this.keyHeld[0] = true;
        }
    }

    /**
     * Uses the same action-to-slot mapping as handleGameKey.
     */
    private void releaseDirection(final int gameAction) {
        if (gameAction == Canvas.UP) {
            this.keyHeld[1] = false;
        }
        else if (gameAction == Canvas.DOWN) {
            this.keyHeld[2] = false;
        }
        else if (gameAction == Canvas.LEFT) {
            this.keyHeld[3] = false;
        }
        else if (gameAction == Canvas.RIGHT) {
            this.keyHeld[4] = false;
        }
        else if (gameAction == Canvas.FIRE) {
            this.keyHeld[0] = false;
        }
    }

    /**
     * Resets both arrays so no key reads as held or as a fresh press.
     */
    private void clearKeys() {
        for (int i = 0; i < GameScreen.keyCount; ++i) {
            this.keyHeld[i] = false;
            this.keyPrev[i] = false;
        }
    }

    /**
     * Starts a transition with one of three images picked by Math.abs(nextInt() % 3), which is 0,
     * 1 or 2 because the remainder keeps its sign. Without the menu images it goes to loading
     * state 3, whose update loads them and comes back here through state 4. With them it plays
     * sound 0 and opens the five-entry title menu.
     */
    private void enterMenu() {
        super.transition.start(super.transitionImages[Math.abs(super.random.nextInt() % 3)], super.screenWidth, super.screenHeight, 2, 2, 0);
        if (!this.imagesLoaded) {
            super.ready = false;
            this.state = 3;
            return;
        }
        this.itemCount = 5;
        this.selection = 0;
        this.playSound(0);
        this.state = 5;
    }

    /**
     * Carries out the highlighted choice for the current state. Each branch returns after handling
     * its state, so at most one branch applies per call.
     */
    private void activateSelection() {
        if (this.state == 1) {
            super.transition.start(super.transitionImages[Math.abs(super.random.nextInt() % 3)], super.screenWidth, super.screenHeight, 2, 2, 0);
            switch (this.selection) {
                case 0: {
                    this.toggleBoard();
                    break;
                }
                case 1: {
                    this.state = 20;
                    break;
                }
                case 2: {
                    this.state = 19;
                    break;
                }
            }
            return;
        }
        // Resuming loads the saved game straight away, without passing through a loading state.
        if (this.state == 21) {
            this.loadGame();
            return;
        }
        if (this.state == 5) {
            super.transition.start(super.transitionImages[Math.abs(super.random.nextInt() % 3)], super.screenWidth, super.screenHeight, 2, 2, 0);
            switch (this.selection) {
                case 0: {
                    super.ready = false;
                    // Play opens the resume prompt when a saved game exists, and stage select
                    // otherwise; ready is cleared in both cases.
                    if (PuzzleBoard.hasSaved()) {
                        this.state = 21;
                        break;
                    }
                    this.state = 16;
                    break;
                }
                // Credits restart from the first pair on every visit.
                case 2: {
                    this.selection = 0;
                    this.itemCount = 0;
                    this.creditLine = 0;
                    this.creditFrame = 0;
                    this.state = 7;
                    break;
                }
                // Options shows two items, sound and vibrate, so itemCount ends at 2; case 2 for
                // language is out of reach through the key wrap.
                case 1: {
                    this.selection = 0;
                    this.itemCount = 3;
                    --this.itemCount;
                    this.state = 6;
                    break;
                }
                case 3: {
                    this.selection = 0;
                    this.itemCount = 0;
                    this.state = 8;
                    break;
                }
                case 4: {
                    this.selection = 0;
                    this.itemCount = 0;
                    this.state = 9;
                    break;
                }
            }
            return;
        }
        if (this.state == 6) {
            switch (this.selection) {
                // Turning sound off also stops the music; turning it back on starts nothing here.
                case 0: {
                    super.app.options.soundEnabled = !super.app.options.soundEnabled;
                    if (!super.app.options.soundEnabled) {
                        this.stopMusic();
                        break;
                    }
                    break;
                }
                case 1: {
                    super.app.options.vibrateEnabled = !super.app.options.vibrateEnabled;
                    this.vibrate(400);
                    break;
                }
                case 2: {
                    // Language cycles 0..4; the new text is loaded through loading state 12 before
                    // options is shown again.
                    super.app.options.language = (super.app.options.language + 1) % 5;
                    super.ready = false;
                    this.state = 12;
                    break;
                }
            }
            return;
        }
        // The language list stores the chosen language, loads its text and saves the options
        // before loading the stage data.
        if (this.state == 10) {
            super.app.options.language = this.selection;
            super.app.options.loadLines();
            super.app.options.save();
            super.ready = false;
            super.flagsImage = null;
            this.state = 14;
            return;
        }
        // Stores the dialog choice, drops the dialog image and goes to loading state 2, which
        // loads the splash.
        if (this.state == 11) {
            super.app.options.soundEnabled = (this.selection == 0);
            super.ready = false;
            this.state = 2;
            super.dialogImage = null;
            return;
        }
        // Exit prompt confirmed: the music stops and the app is asked to exit.
        if (this.state == 9) {
            this.selection = 0;
            this.stopMusic();
            super.app.exitApp();
            return;
        }
        // Leave-game prompt confirmed: unloadGame saves the board and returns to the title menu.
        if (this.state == 19) {
            this.unloadGame();
            return;
        }
        // Clear-marks prompt confirmed: the marks are cleared and play resumes.
        if (this.state == 20) {
            this.board.clearMarks(false);
            this.state = 13;
            return;
        }
        if (this.state == 7) {
            this.enterMenu();
            return;
        }
        if (this.state == 8) {
            this.enterMenu();
            return;
        }
        // Stage 0 is always open. A later stage needs the previous stage's percent above 50,
        // otherwise vibrate(500) is called. Opening a stage switches to puzzle select with 20
        // entries.
        if (this.state == 16) {
            if (this.selection == 0 || this.bestTimes.percents[this.selection - 1] > 50) {
                this.stage = this.selection;
                this.selection = 0;
                this.itemCount = 20;
                this.state = 17;
            }
            else {
                this.vibrate(500);
            }
            return;
        }
        // The puzzle loads through state 15, so the loading screen is drawn first.
        if (this.state == 17) {
            this.selectedPuzzle = this.selection;
            this.state = 15;
        }
    }

    /**
     * Back-key handling per state. The title opens the exit prompt. The resume prompt deletes the
     * save and goes to stage select. Options saves and returns to the title menu. The
     * confirmations return to the in-game menu. Puzzle select returns to stage select with the
     * stage highlighted. The in-game menu returns to play.
     */
    private void back() {
        if (this.state == 5) {
            this.selection = 0;
            this.itemCount = 0;
            this.state = 9;
            return;
        }
        if (this.state == 21) {
            PuzzleBoard.deleteSaved();
            this.state = 16;
            return;
        }
        if (this.state == 6) {
            super.app.options.save();
            this.enterMenu();
            return;
        }
        if (this.state == 9) {
            this.enterMenu();
            return;
        }
        if (this.state == 20 || this.state == 19) {
            this.state = 1;
            this.selection = 0;
            return;
        }
        if (this.state == 9) {
            this.enterMenu();
            return;
        }
        if (this.state == 16) {
            this.state = 5;
        }
        else if (this.state == 17) {
            this.selection = this.stage;
            this.state = 16;
        }
        else if (this.state == 1) {
            this.toggleBoard();
        }
    }

    /**
     * Switches between play (13) and the in-game menu (1): from any state other than 1 it opens
     * the menu, and selection is always reset to 0.
     */
    public final void toggleBoard() {
        this.selection = 0;
        if (this.state == 1) {
            this.state = 13;
        }
        else {
            this.state = 1;
        }
    }

    /**
     * Loads the play images, scatters eight fish and resets the bubbles. It then prepares the
     * board from the save if one exists, otherwise from the chosen stage and puzzle, and starts
     * play with the cursor centered.
     */
    private void loadGame() {
        super.fishImages = new Image[5];
        this.endingImage = this.imageLoader.loadImage((byte)31);
        for (byte b = 0; b < 5; ++b) {
            super.fishImages[b] = this.imageLoader.loadImage((byte)(12 + b));
        }
        this.boardBackground = this.imageLoader.loadImage((byte)3);
        this.cellImage = this.imageLoader.loadImage((byte)8);
        this.bubbleSheet = this.imageLoader.loadImage((byte)7);
        this.overlayImage = this.imageLoader.loadImage((byte)24);
        this.waveSheet = this.imageLoader.loadImage((byte)22);
        this.timerImage = this.imageLoader.loadImage((byte)30);
        this.pointerImage = this.imageLoader.loadImage((byte)23);
        // pattern picks how fish types are mixed: one type, random types, or two/three distinct types
        final int pattern = Math.abs(super.random.nextInt() % 16);
        int first = 0;
        int second = 0;
        int third = 0;
        // Redraws until all three types differ, which five types always allow.
        while (first == second || second == third || first == third) {
            first = Math.abs(super.random.nextInt() % 5);
            second = Math.abs(super.random.nextInt() % 5);
            third = Math.abs(super.random.nextInt() % 5);
        }
        for (int i = 0; i < 8; ++i) {
            // Math.abs of a remainder gives 0..n-1: nextInt() % n lies in -(n-1)..n-1, and only
            // its sign is dropped.
            this.fishes[i][0] = Math.abs(super.random.nextInt() % super.screenWidth);
            this.fishes[i][1] = Math.abs(super.random.nextInt() % super.screenHeight);
            // Over the sixteen patterns, one shared type comes up 5 times in 16, per-fish random
            // types 3 in 16, a two-type mix 4 in 16 and a three-type mix 4 in 16.
            switch (pattern) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    this.fishes[i][2] = pattern;
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    this.fishes[i][2] = Math.abs(super.random.nextInt() % 5);
                    break;
                }
                case 8:
                case 9:
                case 10:
                case 11: {
                    if (Math.abs(super.random.nextInt() % 2) == 1) {
                        this.fishes[i][2] = first;
                        break;
                    }
                    this.fishes[i][2] = second;
                    break;
                }
                case 12:
                case 13:
                case 14:
                case 15: {
                    final int pick = Math.abs(super.random.nextInt() % 3);
                    if (pick == 0) {
                        this.fishes[i][2] = first;
                        break;
                    }
                    if (pick == 1) {
                        this.fishes[i][2] = second;
                        break;
                    }
                    this.fishes[i][2] = third;
                    break;
                }
            }
            // Each fish starts in a random frame of its type, with a fresh frame timer and a
            // random direction.
            this.fishes[i][3] = Math.abs(super.random.nextInt() % BaseScreen.frameCounts[this.fishes[i][2]]);
            this.fishes[i][4] = 0;
            this.fishes[i][5] = Math.abs(super.random.nextInt() % 2);
            this.solved = false;
        }
        this.initBubbles();
        if (this.board == null) {
            this.board = new PuzzleBoard();
        }
        // A saved board takes priority over the selected stage and puzzle.
        if (PuzzleBoard.hasSaved()) {
            this.board.restore();
        }
        else {
            this.board.setPuzzle(this.selectedPuzzle, this.stage, false);
        }
        // The cursor starts in the middle cell: 9 columns give column 4.
        this.cursorX = this.board.cols >> 1;
        this.cursorY = this.board.rows >> 1;
        this.state = 13;
    }

    /**
     * Frees the play images and asks for collection, saves the board, then returns to the title
     * menu. imagesLoaded stays true, so enterMenu goes straight to state 5.
     */
    private void unloadGame() {
        for (byte b = 0; b < 5; ++b) {
            super.fishImages[b] = null;
        }
        super.fishImages = null;
        this.boardBackground = null;
        this.cellImage = null;
        this.bubbleSheet = null;
        this.overlayImage = null;
        this.waveSheet = null;
        this.timerImage = null;
        this.endingImage = null;
        this.pointerImage = null;
        System.gc();
        this.board.save();
        this.enterMenu();
    }

    /**
     * Loads a single splash image and restarts the splash at step 0.
     */
    private void loadSplash() {
        super.introImageIds[0] = 19;
        super.introImages = new Image[1];
        for (int i = 0; i < super.introImages.length; ++i) {
            super.introImages[i] = this.imageLoader.loadImage(super.introImageIds[i]);
        }
        super.introStep = 0;
        this.state = 0;
    }

    /**
     * Loads the three stage pictures and the lock and title images, then sets imagesLoaded so
     * enterMenu can open the title menu.
     */
    private void loadMenuImages() {
        super.stageImages = new Image[3];
        super.stageImages[0] = this.imageLoader.loadImage((byte)9);
        super.stageImages[1] = this.imageLoader.loadImage((byte)10);
        super.stageImages[2] = this.imageLoader.loadImage((byte)11);
        super.lockImage = this.imageLoader.loadImage((byte)20);
        this.titleImage = this.imageLoader.loadImage((byte)29);
        this.imagesLoaded = true;
    }

    /**
     * Draws the animated background and advances it on each paint. The order is a wave, bubbles
     * 0-5, the fish, a second wave, an overlay, then bubbles 6-11, so the two bubble groups sit on
     * different layers.
     */
    private void paintFishes(final Graphics graphics) {
        final int[] waveY = { 95, 115 };
        final int[] waveX = { 12, 95 };
        // The wave sheet holds four 28-pixel frames side by side. The clip shows one, chosen by
        // shifting the sheet left by waveFrame * 28.
        graphics.setClip(waveX[0], waveY[0], 28, 44);
        graphics.drawImage(this.waveSheet, waveX[0] - this.waveFrame * 28, waveY[0], 20);
        for (int i = 0; i < 6; ++i) {
            // A bubble whose counter is zero or below is still waiting and is not drawn.
            if (this.bubbles[i][4] > 0) {
                // The sideways sway comes from WaveTable indexed by the bubble's height, so it
                // changes as the bubble rises. Back bubbles scale it by >> 9 and front ones by >>
                // 18.
                final int sway = WaveTable.values[Math.abs(this.bubbles[i][1]) % 255] >> 9;
                final int bubbleX = this.bubbles[i][0] + sway;
                int frame = this.bubbles[i][2];
                // Frames 0..7 map to sheet cells 0, 1, 2, 3, 4, 3, 2, 1: frame 5 gives 4 - 5 % 4 =
                // 3.
                if (frame > 3) {
                    frame = 4 - frame % 4;
                }
                graphics.setClip(bubbleX, this.bubbles[i][1], 12, 11);
                graphics.drawImage(this.bubbleSheet, bubbleX - frame * 12, this.bubbles[i][1], 20);
            }
        }
        for (int j = 0; j < 8; ++j) {
            final int type = this.fishes[j][2];
            int step = 0;
            try {
                // The clip is one fish-sized cell at the fish's position.
                graphics.setClip(this.fishes[j][0], this.fishes[j][1], BaseScreen.fishWidths[type], BaseScreen.fishHeights[type]);
                step = 1;
                // Types above 1 facing direction 1 use the sheet row one fish height down. The
                // column is offsets[type][frame] times the fish width.
                if (type > 1 && this.fishes[j][5] == 1) {
                    graphics.drawImage(super.fishImages[type], this.fishes[j][0] - this.offsets[type][this.fishes[j][3]] * BaseScreen.fishWidths[type], this.fishes[j][1] - BaseScreen.fishHeights[type], 20);
                }
                else {
                    graphics.drawImage(super.fishImages[type], this.fishes[j][0] - this.offsets[type][this.fishes[j][3]] * BaseScreen.fishWidths[type], this.fishes[j][1], 20);
                }
                step = 2;
                ++this.fishes[j][4];
                step = 3;
                // Each frame lasts durations + 1 paints; then the frame advances and wraps at the
                // type's frame count.
                if (this.fishes[j][4] > this.durations[type][this.fishes[j][3]]) {
                    this.fishes[j][4] = 0;
                    ++this.fishes[j][3];
                    if (this.fishes[j][3] > BaseScreen.frameCounts[type] - 1) {
                        this.fishes[j][3] = 0;
                    }
                }
                step = 4;
                // Types 2-4 swim sideways: x moves by the frame's step in the facing direction,
                // and y drifts with a jitter of -1, 0 or 1 from nextInt() % 2. Beyond 40 pixels
                // past either side the fish turns round and gets a new random height.
                if (type > 1) {
                    step = 5;
                    if (this.fishes[j][5] == 0) {
                        this.fishes[j][0] += this.stepX[type][this.fishes[j][3]];
                    }
                    else {
                        this.fishes[j][0] -= this.stepX[type][this.fishes[j][3]];
                    }
                    step = 6;
                    this.fishes[j][1] += this.stepY[type][this.fishes[j][3]] + super.random.nextInt() % 2;
                    step = 7;
                    if (this.fishes[j][0] < -40 || this.fishes[j][0] > super.screenWidth + 40) {
                        if (this.fishes[j][5] == 0) {
                            this.fishes[j][5] = 1;
                        }
                        else {
                            this.fishes[j][5] = 0;
                        }
                        this.fishes[j][1] = Math.abs(super.random.nextInt() % super.screenHeight);
                    }
                    step = 8;
                }
                else {
                    // Types 0 and 1 move vertically by the frame's step, with a jittered sideways
                    // step, and turn at 40 pixels past either side. Once above y = -40 they
                    // restart at the bottom edge at a new x.
                    step = -5;
                    this.fishes[j][1] += this.stepY[type][this.fishes[j][3]];
                    if (this.fishes[j][5] == 0) {
                        this.fishes[j][0] += this.stepX[type][this.fishes[j][3]] + super.random.nextInt() % 2;
                    }
                    else {
                        this.fishes[j][0] -= this.stepX[type][this.fishes[j][3]] - super.random.nextInt() % 2;
                    }
                    step = -6;
                    if (this.fishes[j][0] < -40 || this.fishes[j][0] > super.screenWidth + 40) {
                        if (this.fishes[j][5] == 0) {
                            this.fishes[j][5] = 1;
                        }
                        else {
                            this.fishes[j][5] = 0;
                        }
                    }
                    step = -7;
                    if (this.fishes[j][1] < -40) {
                        this.fishes[j][0] = Math.abs(super.random.nextInt() % super.screenWidth - 40) + 20;
                        this.fishes[j][1] = super.screenHeight;
                    }
                    step = -8;
                }
                step = 9;
            }
            catch (Exception ex) {
                // A failing fish is logged with its index, type and step, and the remaining fish
                // are still drawn.
                System.out.println("fish id " + j + " type=" + type + " step=" + step);
            }
        }
        graphics.setClip(waveX[1], waveY[1], 28, 44);
        graphics.drawImage(this.waveSheet, waveX[1] - this.waveFrame * 28, waveY[1], 20);
        // The wave advances one frame every three paints, cycling through 0..3.
        if (--this.waveTick < 1) {
            this.waveTick = 3;
            ++this.waveFrame;
            if (this.waveFrame > 3) {
                this.waveFrame = 0;
            }
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.drawImage(this.overlayImage, 111, 132, 20);
        for (int k = 6; k < 12; ++k) {
            if (this.bubbles[k][4] > 0) {
                final int sway = WaveTable.values[Math.abs(this.bubbles[k][1]) % 255] >> 18;
                final int bubbleX = this.bubbles[k][0] + sway;
                int frame = this.bubbles[k][2];
                if (frame > 3) {
                    frame = 4 - frame % 4;
                }
                graphics.setClip(bubbleX, this.bubbles[k][1], 12, 11);
                graphics.drawImage(this.bubbleSheet, bubbleX - frame * 12, this.bubbles[k][1], 20);
            }
        }
        // Every bubble's counter rises on each paint. Once it is positive, the bubble climbs 3 to
        // 5 pixels and its frame advances every third paint. After frame 7 it resets with a delay
        // of 0 to 9 paints at a new x, at a height from centerY - 20 to 2 * centerY - 21.
        for (int l = 0; l < 12; ++l) {
            ++this.bubbles[l][4];
            if (this.bubbles[l][4] > 0) {
                this.bubbles[l][1] -= 3 + Math.abs(super.random.nextInt() % 3);
                ++this.bubbles[l][3];
                if (this.bubbles[l][3] > 2) {
                    this.bubbles[l][3] = 0;
                    ++this.bubbles[l][2];
                    if (this.bubbles[l][2] > 7) {
                        this.bubbles[l][2] = 0;
                        this.bubbles[l][4] = -Math.abs(super.random.nextInt() % 10);
                        this.bubbles[l][0] = Math.abs(super.random.nextInt() % super.screenWidth - 40) + 20;
                        this.bubbles[l][1] = super.centerY - 20 + Math.abs(super.random.nextInt() % super.centerY);
                    }
                }
            }
        }
    }

    /**
     * Gives all twelve bubbles frame 0, a random delay of 0 to 9 paints, and a random position
     * whose height can be anywhere on the screen.
     */
    private void initBubbles() {
        for (int i = 0; i < 12; ++i) {
            this.bubbles[i][2] = 0;
            this.bubbles[i][4] = -Math.abs(super.random.nextInt() % 10);
            this.bubbles[i][0] = Math.abs(super.random.nextInt() % super.screenWidth - 40) + 20;
            this.bubbles[i][1] = Math.abs(super.random.nextInt() % super.screenHeight);
        }
    }
}
