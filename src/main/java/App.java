import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that TheMain shows: it holds the options and the game screen, hands
 * paints and keys to the screen, and ends TheMain's loop on exit.
 */
public final class App extends Canvas {
    public TheMain info;
    public GameOptions options;
    public GameScreen screen;

    /**
     * A first start is one where the suite had no record store before the options wrote theirs.
     */
    public App(TheMain parent) {
        this.info = parent;
        this.setFullScreenMode(true);

        // Checked before the options load, as loading creates their record store; MIDP returns
        // null here when the suite owns no store.
        boolean firstStart = (RecordStore.listRecordStores() == null);

        this.options = new GameOptions();
        this.options.update();
        this.screen = new GameScreen(this, firstStart);
    };

    public final void paint(Graphics g) {
        this.screen.paint(g);
    };

    public final void keyPressed(int keyCode) {
        this.screen.handleKey(keyCode, this.gameAction(keyCode));
    };

    public final void keyReleased(int keyCode) {
        this.screen.releaseKey(keyCode, this.gameAction(keyCode));
    };

    // the soft keys have no game action, and the host may refuse to map them
    private int gameAction(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        };
        try {
            return this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    };

    // draws the frame that the loop has just updated
    public final void flush() {
        this.repaint();
        // serviceRepaints returns only after the queued paint has run, so the loop's next update
        // never lands mid-paint.
        this.serviceRepaints();
    };

    public final void exitApp() {
        this.info.stop();
    };
};
