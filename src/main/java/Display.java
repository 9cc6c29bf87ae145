import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and its loop: one tick and one paint about every 40 ms, the keys turned into
 * handleKey events (0 pressed, 1 released, 3 the command bound to a soft key) and the
 * interruptions into onEvent(0).
 */
public abstract class Display extends Canvas implements Runnable {
    public static MIDlet midlet;
    private static Display instance;

    public boolean exitRequested = false;
    public boolean clearRequested = false;
    public boolean visible = true;
    private boolean interrupted = false;
    private long lastTime;
    private int elapsed;

    protected Display() {
        instance = this;
        setFullScreenMode(true);
    }

    public static final Display getInstance() {
        return instance;
    }

    public final int getElapsed() {
        return elapsed;
    }

    /** Restarts the frame timer, so the next elapsed time leaves out what came before. */
    public final void resetTimer() {
        lastTime = System.currentTimeMillis();
        elapsed = 0;
    }

    public static final void refresh() {
        instance.repaint();
    }

    public static final Menu newMenu() {
        return new Menu();
    }

    public static final void show(Displayable screen) {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(screen);
    }

    /** Hands the url to the platform (the browser); false when the platform refuses it. */
    public static final boolean open(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        resetTimer();
        onEvent(2);
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            elapsed = (int) Math.min(now - lastTime, 200);
            lastTime = now;
            tick(elapsed);
            if (visible) {
                repaint();
                serviceRepaints();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(5, 40 - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    public final void paint(Graphics g) {
        if (clearRequested) {
            clearRequested = false;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        paintScene(g);
    }

    protected final void keyPressed(int key) {
        int side = key == -6 ? 0 : key == -7 ? 1 : -1;
        if (side >= 0 && Display2.softKeys[side] >= 0) {
            handleKey(Display2.softKeys[side], 3);
        } else {
            handleKey(key, 0);
        }
    }

    protected final void keyReleased(int key) {
        handleKey(key, 1);
    }

    /** Covered by a screen the game did not put up (Display2.setCanvasVisible(false) comes first for its own). */
    protected final void hideNotify() {
        interrupted = visible;
    }

    protected final void showNotify() {
        if (interrupted) {
            interrupted = false;
            onEvent(0);
        }
    }

    public abstract void tick(int elapsed);

    public abstract void paintScene(Graphics g);

    public abstract void handleKey(int key, int type);

    public abstract void onEvent(int event);

    public abstract String[][] getScoreTables();

    public abstract String toText(int value);
}
