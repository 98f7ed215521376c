/*
 * Drives the game in the headless emulator the way the main loop does: every key press and every
 * key release is followed by a frame that updates the game screen and paints it into an off-screen
 * Graphics that records each string drawn. The tests reach their starting point through start,
 * toMenu and toBoard, which chain key actions. They then check the screen's state number, the path
 * of states passed, the recorded text and what the record stores hold afterwards. Each test begins
 * with the game's three stores deleted, so options, saved board and best times start empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test for each job of the game, driven as TheMain's loop drives it: keys, then a frame that
 * updates and paints. The real MIDlet runs in the headless emulator; each test builds its own
 * canvas on it.
 */
public class JobsTest {
    /**
     * Static, so host starts the emulator only on its first call; every later test, and RulesTest
     * too, reuses this MIDlet.
     */
    static TheMain midlet;

    App app;
    /**
     * Taken from the App built by start, so it is the newest canvas's screen, which need not be
     * the one the display shows.
     */
    GameScreen screen;
    Screenshot shot;
    // the states passed since the start
    final StringBuffer path = new StringBuffer();

    /** A Graphics that paints off screen and keeps the texts drawn. */
    static final class Screenshot extends Graphics {
        /**
         * All drawing lands on this 176 by 220 image, so nothing reaches the device screen.
         */
        final Graphics g = Image.createImage(176, 220).getGraphics();
        /**
         * Strings of the current paint, each followed by '|', which the indexOf checks use as a
         * separator, as in "Best time|01:15|".
         */
        final StringBuffer text = new StringBuffer();

        public void drawString(String s, int x, int y, int anchor) { this.text.append(s).append('|'); this.g.drawString(s, x, y, anchor); }
        public void drawImage(Image img, int x, int y, int anchor) { this.g.drawImage(img, x, y, anchor); }
        public void setClip(int x, int y, int w, int h) { this.g.setClip(x, y, w, h); }
        public void setColor(int rgb) { this.g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { this.g.setColor(r, gr, b); }
        public void setFont(Font font) { this.g.setFont(font); }
        public void fillRect(int x, int y, int w, int h) { this.g.fillRect(x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { this.g.drawRect(x, y, w, h); }
        public void drawLine(int x1, int y1, int x2, int y2) { this.g.drawLine(x1, y1, x2, y2); }
    }

    /**
     * Headless.main runs TheMain in the emulator, and the MIDlet current after that call is kept
     * as the game.
     */
    static TheMain host() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "TheMain"});
            midlet = (TheMain) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * A store that does not exist makes deleteRecordStore throw, which is ignored, so clearing an
     * already empty slate works.
     */
    static void clearStores() {
        String[] names = {"OptionsHitori", "SingleHitori", "TimesHitori"};
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) { }
        }
    }

    /**
     * The emulator is started before the stores are cleared, and each test gets a fresh recorder.
     */
    @Before
    public void cleanSlate() {
        host();
        clearStores();
        this.shot = new Screenshot();
    }

    /**
     * A new App reads the options from the store again and gives a screen at its first state, so
     * the path restarts with that state.
     */
    void start() {
        this.app = new App(host());
        this.screen = this.app.screen;
        this.path.setLength(0);
        note();
    }

    /**
     * Adds the state only when it differs from the last one noted, so each stay in a state appears
     * once, e.g. " 11 2 0 10 14 3 4 5".
     */
    void note() {
        if (!this.path.toString().endsWith(" " + this.screen.state)) {
            this.path.append(' ').append(this.screen.state);
        }
    }

    /** One loop frame; returns the texts it drew. */
    String frame() {
        // Noting before update keeps a state set by a key handler that update moves on from at
        // once; noting after update keeps the state update reached.
        note();
        this.screen.update();
        note();
        // Cleared first, so only the texts of this paint are returned.
        this.shot.text.setLength(0);
        this.screen.paint(this.shot);
        return this.shot.text.toString();
    }

    /**
     * Press and release each get their own frame, as in the loop, so the changes each one makes
     * are updated and noted before the next key.
     */
    void key(int keyCode) {
        this.app.keyPressed(keyCode);
        frame();
        this.app.keyReleased(keyCode);
        frame();
    }

    /**
     * getKeyCode gives the device's key code for the game action, so the tests do not depend on
     * the emulated keypad.
     */
    void action(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            key(this.app.getKeyCode(gameAction));
        }
    }

    /**
     * Waits up to 400 frames for a state that update reaches without keys, then fails naming the
     * state it stopped in.
     */
    void until(int state) {
        for (int i = 0; i < 400 && this.screen.state != state; i++) {
            frame();
        }
        assertEquals(state, this.screen.state);
    }

    /** Starts with sound off, passes the language list if it comes, and leaves the title prompt. */
    void toMenu() {
        start();
        // Selection 0 is sound on and 1 sound off, so DOWN is pressed 1 - selection times: once
        // from 0, not at all from 1, and sound always ends off.
        action(Canvas.DOWN, 1 - this.screen.selection);
        action(Canvas.FIRE, 1);
        // The language list (state 10) comes only on a first start; FIRE takes its preselected
        // entry, and frames run until the menu (5) or for at most 400.
        for (int i = 0; i < 400 && this.screen.state != 5; i++) {
            if (this.screen.state == 10) {
                action(Canvas.FIRE, 1);
            }
            frame();
        }
        // The menu first shows the title prompt; this key only dismisses it, as the promptShown
        // check confirms.
        action(Canvas.FIRE, 1);
        assertEquals(5, this.screen.state);
        assertFalse(this.screen.promptShown);
    }

    /**
     * With no saved board, Play opens the stage list, DOWN stage times picks the stage, and DOWN
     * puzzle times picks in the puzzle list; state 13 is the board.
     */
    void toBoard(int stage, int puzzle) {
        toMenu();
        action(Canvas.FIRE, 1);
        action(Canvas.DOWN, stage);
        action(Canvas.FIRE, 1);
        action(Canvas.DOWN, puzzle);
        action(Canvas.FIRE, 1);
        until(13);
    }

    /**
     * Moves only right and down, as the cursor wraps at the edges, then FIRE shades the cell under
     * it.
     */
    void shade(int col, int row) {
        while (this.screen.cursorX != col) {
            action(Canvas.RIGHT, 1);
        }
        while (this.screen.cursorY != row) {
            action(Canvas.DOWN, 1);
        }
        action(Canvas.FIRE, 1);
    }

    @Test
    public void startPassesSoundDialogAndOnFirstStartTheLanguageList() {
        start();
        assertEquals(11, this.screen.state);
        assertEquals("sound on is preselected", 0, this.screen.selection);
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, 1);
        until(10);
        // DOWN 2 picks the third language, which the store later holds as language 2.
        action(Canvas.DOWN, 2);
        action(Canvas.FIRE, 1);
        until(5);
        assertEquals(" 11 2 0 10 14 3 4 5", this.path.toString());
        assertTrue(this.screen.promptShown);
        assertTrue((frame() + frame()).indexOf("Press any key") >= 0);
        action(Canvas.FIRE, 1);
        assertFalse(this.screen.promptShown);
        assertTrue(frame().indexOf("Play") >= 0);

        // A fresh GameOptions reads back what the first run stored.
        GameOptions stored = new GameOptions();
        stored.update();
        assertEquals(2, stored.language);
        // The stores now exist, so this start is not a first one: no language list comes, and the
        // stored sound choice (off) is preselected.
        start();
        assertEquals("sound off is preselected", 1, this.screen.selection);
        action(Canvas.FIRE, 1);
        until(5);
        assertEquals(" 11 2 0 14 3 4 5", this.path.toString());
    }

    @Test
    public void optionsToggleAndAreStored() {
        toMenu();
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, 1);
        assertEquals(6, this.screen.state);
        assertTrue(frame().indexOf("Sound off") >= 0);
        action(Canvas.FIRE, 1);
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, 1);
        assertTrue(frame().indexOf("Vibration off") >= 0);
        key(-7);
        assertEquals(5, this.screen.state);
        GameOptions stored = new GameOptions();
        stored.update();
        assertTrue(stored.soundEnabled);
        assertFalse(stored.vibrateEnabled);
    }

    @Test
    public void aboutCyclesAllCreditPairs() {
        toMenu();
        action(Canvas.DOWN, 2);
        action(Canvas.FIRE, 1);
        assertEquals(7, this.screen.state);
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 300 && (i < 30 || this.screen.creditLine != 0); i++) {
            String text = frame();
            assertTrue(text.startsWith("Hitori ver. "));
            assertTrue("frame " + i + " drew the Back label", text.endsWith("Back|"));
            seen.append(text);
        }
        assertTrue(seen.indexOf(".example| |") >= 0);
        assertTrue(seen.indexOf("www.|pixelcove|") >= 0);
        assertEquals(0, this.screen.creditLine);
        key(-6);
        assertEquals(5, this.screen.state);
    }

    @Test
    public void helpPagesStopAtTheFirstAndLastPage() {
        toMenu();
        action(Canvas.DOWN, 3);
        action(Canvas.FIRE, 1);
        assertEquals(8, this.screen.state);
        assertTrue(frame().indexOf("Shade cells so that no") >= 0);
        action(Canvas.UP, 1);
        assertEquals(0, this.screen.pageIndex);
        action(Canvas.DOWN, 5);
        assertEquals(3, this.screen.pageIndex);
        assertTrue(frame().indexOf("4/4") >= 0);
        key(-6);
        assertEquals(5, this.screen.state);
    }

    @Test
    public void exitConfirmEndsTheLoop() {
        toMenu();
        key(-7);
        assertEquals(9, this.screen.state);
        assertTrue(frame().indexOf("Exit?") >= 0);
        key(-7);
        assertEquals(5, this.screen.state);
        assertTrue(midlet.running);
        action(Canvas.DOWN, 4);
        action(Canvas.FIRE, 1);
        action(Canvas.FIRE, 1);
        assertFalse(midlet.running);

        // the host destroying the MIDlet ends the loop too
        midlet.running = true;
        // running is set back first so this call alone shows that destroyApp clears it.
        midlet.destroyApp(true);
        assertFalse(midlet.running);
    }

    @Test
    public void laterStageOpensOnlyPastHalfTheStageBefore() {
        BestTimes times = new BestTimes();
        PuzzleBoard board = new PuzzleBoard();
        board.playTime = 100;
        for (int i = 0; i < 10; i++) {
            board.puzzleIndex = i;
            times.recordTime(board);
        }
        toMenu();
        action(Canvas.FIRE, 1);
        action(Canvas.DOWN, 1);
        assertTrue(frame().indexOf("0% solved") >= 0);
        action(Canvas.FIRE, 1);
        assertEquals("50 % is not enough", 16, this.screen.state);
        board.puzzleIndex = 10;
        // Recorded through the screen's own BestTimes so its percents become 55 and stage 1 opens.
        this.screen.bestTimes.recordTime(board);
        action(Canvas.FIRE, 1);
        assertEquals(17, this.screen.state);
        assertEquals(1, this.screen.stage);
    }

    @Test
    public void puzzleListShowsTheBestTime() {
        PuzzleBoard board = new PuzzleBoard();
        board.puzzleIndex = 2;
        board.playTime = 754;
        new BestTimes().recordTime(board);
        toMenu();
        action(Canvas.FIRE, 2);
        assertEquals(17, this.screen.state);
        assertTrue(frame().indexOf("Best time") < 0);
        action(Canvas.DOWN, 2);
        String text = frame();
        assertTrue(text.indexOf("Puzzle 3|") >= 0);
        assertTrue(text.indexOf("Best time|01:15|") >= 0);
    }

    @Test
    public void shadingTheSolutionSolvesAndStoresTheTime() {
        toBoard(0, 5);
        assertEquals(5, this.screen.board.cols);
        action(Canvas.LEFT, 3);
        assertEquals("cursor wraps", 4, this.screen.cursorX);
        key(-6);
        assertEquals(22, this.screen.board.errorCode);
        assertTrue(frame().indexOf("A number repeats in a row") >= 0);
        // Saved so the test can see that solving deletes the save.
        this.screen.board.save();

        // The solution's cells as column and row; solved must stay false until the seventh is
        // shaded.
        int[][] solution = {{0, 0}, {3, 0}, {2, 1}, {0, 2}, {4, 3}, {0, 4}, {2, 4}};
        for (int i = 0; i < solution.length; i++) {
            assertFalse(this.screen.solved);
            shade(solution[i][0], solution[i][1]);
        }
        assertTrue(this.screen.solved);
        int playTime = this.screen.board.playTime;
        until(18);
        assertTrue(frame().indexOf("Puzzle solved!") >= 0);
        assertFalse(PuzzleBoard.hasSaved());
        BestTimes stored = new BestTimes();
        stored.load();
        // Solving stores the time at index 5, which also gives stage 0 five percent.
        assertEquals(playTime, stored.times[5]);
        assertEquals(5, stored.percents[0]);

        action(Canvas.FIRE, 1);
        assertEquals(16, this.screen.state);
        String text = frame();
        assertTrue(text.indexOf("5% solved") >= 0);
        assertTrue(text.indexOf("Easy") >= 0);
    }

    @Test
    public void restartClearsAndSaveAndQuitStoresTheBoard() {
        toBoard(0, 1);
        action(Canvas.FIRE, 1);
        key(-7);
        assertEquals(1, this.screen.state);
        action(Canvas.DOWN, 1);
        action(Canvas.FIRE, 1);
        assertTrue(frame().indexOf("Restart?") >= 0);
        action(Canvas.FIRE, 1);
        assertEquals(13, this.screen.state);
        assertEquals(0, this.screen.board.marks[2][2]);

        action(Canvas.FIRE, 1);
        key(-7);
        action(Canvas.DOWN, 2);
        action(Canvas.FIRE, 1);
        assertTrue(frame().indexOf("Save and quit?") >= 0);
        action(Canvas.FIRE, 1);
        assertEquals(5, this.screen.state);
        PuzzleBoard saved = new PuzzleBoard();
        assertTrue(saved.restore());
        assertEquals(1, saved.puzzleIndex);
        assertEquals(1, saved.marks[2][2]);
    }

    @Test
    public void resumeRestoresTheSavedBoardOrDeletesIt() {
        toMenu();
        PuzzleBoard board = new PuzzleBoard();
        board.setPuzzle(13, 0, false);
        board.marks[1][2] = 1;
        board.playTime = 321;
        board.save();
        action(Canvas.FIRE, 1);
        assertEquals(21, this.screen.state);
        assertTrue(frame().indexOf("Continue it?") >= 0);
        action(Canvas.FIRE, 1);
        assertEquals(13, this.screen.state);
        assertEquals(13, this.screen.board.puzzleIndex);
        assertEquals(6, this.screen.board.cols);
        assertEquals(1, this.screen.board.marks[1][2]);
        assertEquals("two frames on from 321", 323, this.screen.board.playTime);

        // The save is still there after resuming; the right soft key declines, deletes it and goes
        // on to the stage list (16).
        toMenu();
        action(Canvas.FIRE, 1);
        assertEquals(21, this.screen.state);
        key(-7);
        assertEquals(16, this.screen.state);
        assertFalse(PuzzleBoard.hasSaved());
    }

    @Test
    public void pauseSwitchesBetweenBoardAndGameMenu() {
        toBoard(0, 0);
        App shown = (App) Display.getDisplay(midlet).getCurrent();
        GameScreen own = shown.screen;
        shown.screen = this.screen;
        try {
            midlet.pauseApp();
            assertEquals(1, this.screen.state);
            midlet.pauseApp();
            assertEquals(13, this.screen.state);
        } finally {
            shown.screen = own;
        }
    }
}
