import javax.microedition.midlet.MIDlet;

/** The start: creates the game's canvas, shows it and runs its loop until the game asks to end. */
public final class DCWind3DMIDlet extends MIDlet implements Runnable {
    private DCWind3D game;

    protected final void startApp() {
        if (game == null) {
            Display.midlet = this;
            MathTables.init();
            game = new DCWind3D();
            Display.show(game);
            new Thread(this).start();
        }
    }

    public final void run() {
        game.run();
        Display2.releaseSound();
        notifyDestroyed();
    }

    protected final void pauseApp() {
        game.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        game.exitRequested = true;
    }
}
