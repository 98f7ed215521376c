import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * What the game screen builds on: the images it loads, the fish and bubble tables, text drawing,
 * sound and vibration, and the puzzle tables read from "/game.dat".
 */
public abstract class BaseScreen {
    public App app;
    public Canvas canvas;
    public ImageLoader imageLoader;

    public boolean firstStart;
    public boolean ready;
    // the title shows "press any key" once before the main menu
    public boolean promptShown = true;

    public Image dialogImage;
    public Image flagsImage;
    public Image footerLeft;
    public Image footerTile;
    public Image footerRight;
    public Image floorTile;
    public Image arrowImage;
    public Image sFontImage;
    public Image sFont1Image;
    public Image titleImage;
    public Image lockImage;
    public Image boardBackground;
    public Image timerImage;
    public Image endingImage;
    public Image bubbleSheet;
    public Image overlayImage;
    public Image waveSheet;
    public Image cellImage;
    public Image numbersImage;
    public Image pointerImage;
    public Image[] transitionImages = new Image[3];
    public Image[] introImages;
    public Image[] stageImages;
    public Image[] fishImages;

    public byte[] introImageIds = new byte[1];
    public int introStep;
    public int introTick;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int floorTileCount;

    // motion tables of the five fish types, linked by the game screen's constructor
    public int[][] offsets = new int[5][];
    public int[][] durations = new int[5][];
    public int[][] stepX = new int[5][];
    public int[][] stepY = new int[5][];
    // each bubble: x, y, animation frame, tick within the frame, spawn delay
    public int[][] bubbles = new int[12][5];

    public Random random = new Random();
    public Transition transition = new Transition();

    /**
     * Per fish type: frames, then for each frame the sheet cell drawn, the ticks it is held and
     * the move per paint. Types 0 and 1 rise, types 2 to 4 swim sideways.
     */
    public static final int[] frameCounts = { 2, 2, 3, 3, 4 };
    public static final int[] fishWidths = { 8, 10, 16, 20, 24 };
    public static final int[] fishHeights = { 8, 10, 10, 12, 14 };

    /**
     * Each table of a type has as many entries as that type's frameCounts value: 2, 2, 3, 3, 4.
     */
    public static final int[] type0Offsets = { 0, 1 };
    public static final int[] type0Durations = { 2, 2 };
    public static final int[] type0StepX = { 0, 1 };
    public static final int[] type0StepY = { -1, -2 };

    public static final int[] type1Offsets = { 0, 1 };
    public static final int[] type1Durations = { 3, 3 };
    public static final int[] type1StepX = { 1, 0 };
    public static final int[] type1StepY = { -2, -1 };

    public static final int[] type2Offsets = { 0, 1, 2 };
    public static final int[] type2Durations = { 2, 2, 2 };
    public static final int[] type2StepX = { 2, 1, 2 };
    public static final int[] type2StepY = { 0, 0, 0 };

    public static final int[] type3Offsets = { 0, 1, 0 };
    public static final int[] type3Durations = { 3, 2, 3 };
    public static final int[] type3StepX = { 1, 2, 1 };
    public static final int[] type3StepY = { 0, 0, 0 };

    public static final int[] type4Offsets = { 0, 1, 2, 1 };
    public static final int[] type4Durations = { 2, 2, 2, 2 };
    public static final int[] type4StepX = { 1, 2, 2, 1 };
    public static final int[] type4StepY = { 0, 0, 0, 0 };

    private static final String[] sounds = { "/menu.mid", "/solved.mid" };

    /**
     * textWidth measures with this same font, so widths match what drawString draws.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Player player;

    /**
     * The floor tile must be loaded before, as the count of tiles that span the width comes
     * from it.
     */
    public final void init(App parentApp) {
        this.app = parentApp;
        this.canvas = parentApp;
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        // Halved by shift: a width of 176 gives 88.
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        // Ceiling division so a partial tile still fills the right edge: width 176 with a 24-pixel
        // tile gives (176 + 23) / 24 = 8.
        this.floorTileCount = (this.screenWidth + this.floorTile.getWidth() - 1) / this.floorTile.getWidth();
    };

    /**
     * Reads the three puzzle tables, one byte a cell, back to back in "/game.dat".
     */
    public final void initStage() {
        // Ten puzzles of each of two sizes per stage: 10*25 + 10*36 = 610, 10*49 + 10*64 = 1130,
        // 10*81 + 10*100 = 1810.
        BestTimes.easyValues = new byte[610];
        BestTimes.mediumValues = new byte[1130];
        BestTimes.hardValues = new byte[1810];
        // The arrays exist before the read, so a missing or short resource leaves zeros rather
        // than null tables. Every failure is swallowed.
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/game.dat"));

            dis.readFully(BestTimes.easyValues);
            dis.readFully(BestTimes.mediumValues);
            dis.readFully(BestTimes.hardValues);
            dis.close();
        } catch (Exception e) { };
    };

    // text first opens the clip to the whole screen, as callers may have clipped to an image
    public final void drawText(Graphics g, String s, int x, int y) {
        this.drawString(g, s, x, y, Graphics.LEFT | Graphics.TOP);
    };

    public final void drawCenteredText(Graphics g, String s, int x, int y) {
        this.drawString(g, s, x, y, Graphics.HCENTER | Graphics.TOP);
    };

    public final void drawCenteredText(Graphics g, String s, int y) {
        this.drawCenteredText(g, s, this.centerX, y);
    };

    public final void drawLine(Graphics g, String s, int y) {
        this.drawCenteredText(g, s, this.centerX, y);
    };

    private void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Text is always black.
        g.setColor(0x000000);
        g.setFont(this.font);
        g.drawString(s, x, y, anchor);
    };

    public final int textWidth(String s) {
        return this.font.stringWidth(s);
    };

    public final void fillBackground(int color, Graphics g) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    };

    /**
     * Plays sound 0 (menu music) or 1 (solved jingle) while sound is on, stopping the one that
     * plays.
     */
    public final void playSound(int id) {
        // With sound off the call returns before stopMusic, so a clip already playing keeps
        // running.
        if (!this.app.options.soundEnabled) {
            return;
        };
        // Only one Player is held, so the old one is stopped and closed first. An id other than 0
        // or 1 fails inside the try, so the call ends the music and plays nothing.
        this.stopMusic();
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(BaseScreen.sounds[id]), "audio/midi");
            this.player.start();
        } catch (Exception e) { };
    };

    public final void stopMusic() {
        if (this.player == null) {
            return;
        };
        try {
            // stop may throw, and close still runs afterwards.
            this.player.stop();
        } catch (Exception e) { };
        this.player.close();
        // Nulled so a second call returns at once.
        this.player = null;
    };

    public final void vibrate(int ms) {
        if (this.app.options.vibrateEnabled) {
            Display.getDisplay(this.app.info).vibrate(ms);
        };
    };
};
