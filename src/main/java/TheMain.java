/*
 * Starts the game: the constructor shows an App canvas and starts a thread running the frame loop.
 * Each frame calls screen.update, then canvas.flush, then waits so that a frame takes at least 100
 * ms. The loop ends when running turns false through stop. If the host has not already destroyed
 * the app, it then calls notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMain extends MIDlet implements CommandListener, Runnable {

    public boolean running = true;
    private Thread thread;

    public long frameTime;
    public long frameBudget = 0;
    private App canvas;
    public String version;

    public TheMain() {
        canvas = new App(this);
        Display.getDisplay(this).setCurrent(canvas);

        thread = new Thread(this);
        thread.start();
    }


    public final void startApp() {
       version = getAppProperty("MIDlet-Version");

    };

    public final void pauseApp() {
        // On pause, the screen's toggleBoard is called.
        this.canvas.screen.toggleBoard();
    };

    public final void destroyApp(boolean unconditional) {
        // the host destroys us: the loop ends without notifying the host back
        this.thread = null;
        this.stop();
        Display.getDisplay(this).setCurrent(null);
    };

    public final void commandAction(Command c, Displayable d) {
    };
    
    public final void stop() {
        this.running = false;
    };

    public final void run() {
        GameScreen screen = this.canvas.screen;
        
        while(this.running) {
            // update frame bufferes
            long time = System.currentTimeMillis();
            screen.update();
            this.canvas.flush();
            time = System.currentTimeMillis() - time;

            // update frame counters
            this.frameTime = time;

            // Example: if update and flush take 30 ms, the loop waits 70 ms and records 100, so it
            // runs at most about ten frames a second. A frame of 100 ms or more only yields.
            if (this.frameTime < 100) {
                synchronized (this) { try { wait(100 - this.frameTime); } catch (Exception e) { } }
                this.frameTime = 100;
            } else {
                try { Thread.yield(); } catch (Exception e) { };
            };

            if (this.frameBudget <= this.frameTime) {
            };
        };
        // destroyApp has cleared the thread when the host destroyed us already
        if (this.thread != null) {
            // just a safety
            this.thread = null;

            // notify we closed everything
            notifyDestroyed();
        };
    };

};
