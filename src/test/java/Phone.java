import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator without a window (org.microemu.app.Headless), with a fresh record
 * store in memory (or one kept in files), and works it key by key as a user would. Each test class
 * runs in its own JVM.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static DCWind3D game;
    /** The JAD whose properties the MIDlet reads. */
    static String jad = "dcwind3d.jad";

    /** Starts the MIDlet with the JAD named by jad (the repository's unless a test sets it) and a record store in memory, and waits until it has loaded. */
    static DCWind3D start() throws Exception {
        return start(null);
    }

    /** The same with the record store in files under ~/.microemulator/id, kept for the next start. */
    static DCWind3D start(String id) throws Exception {
        org.microemu.app.Headless.main(id == null
                ? new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "DCWind3DMIDlet"}
                : new String[]{"--rms", "file", "--id", id, "--appclassloader", "system", "--propertiesjad", jad, "DCWind3DMIDlet"});
        for (int i = 0; i < 100 && !(current() instanceof DCWind3D); ++i) {
            Thread.sleep(50);
        }
        game = (DCWind3D) current();
        // Before loading, the state field holds 0 as the menus do: wait until loading has ended.
        for (int i = 0; i < 200 && DCWind3D.loadProgress < 100; ++i) {
            Thread.sleep(50);
        }
        return game;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key, then gives the loop time to take it: 250 ms and two frames begun after it. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(250);
        frames();
    }

    /** Waits, up to 2 s, until the loop has begun two frames since the call: one that took the keys, one after its paint. */
    static void frames() throws Exception {
        Object frame = field(Display.class, game, "lastTime");
        for (int begun = 0, i = 0; begun < 2 && i < 100; ++i) {
            Object now = field(Display.class, game, "lastTime");
            if (now.equals(frame)) {
                Thread.sleep(20);
            } else {
                frame = now;
                ++begun;
            }
        }
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    /** A private field of a class or object: DCWind3D's state and screen, a Menu's items. */
    static Object field(Class type, Object of, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static int field(String name) throws Exception {
        return ((Integer) field(DCWind3D.class, null, name)).intValue();
    }

    /** DCWind3D's menu screen n. */
    static Menu screen(int n) throws Exception {
        return ((Menu[]) field(DCWind3D.class, null, "screens"))[n];
    }

    /** The text of a menu's item in slot n. */
    static String item(Menu menu, int n) throws Exception {
        return ((String[]) field(Menu.class, menu, "texts"))[n];
    }

    /** Waits until DCWind3D shows menu screen n (state 0), up to 10 s; false if it never does. */
    static boolean waitForScreen(int n) throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (field("state") == 0 && field("currentScreen") == n) {
                Thread.sleep(200);
                frames();
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until a screen of the given class is shown, up to 10 s. */
    static boolean waitForCurrent(Class type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(current()); ++i) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return type.isInstance(current());
    }

    /** Gives a command of a system screen to its listener, as the phone does when it is chosen. */
    static void choose(javax.microedition.lcdui.CommandListener listener, Class type, String command) throws Exception {
        listener.commandAction((javax.microedition.lcdui.Command) field(type, listener, command), current());
        Thread.sleep(300);
    }

    /** Waits until the round is in state s, up to 10 s. */
    static boolean waitForRound(int s) throws InterruptedException {
        for (int i = 0; i < 200 && Game.state != s; ++i) {
            Thread.sleep(50);
        }
        return Game.state == s;
    }

    static boolean waitForState(int state) throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (field("state") == state) {
                Thread.sleep(200);
                frames();
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** From a first start to the main menu: English, no name, sound on, the intro skipped. */
    static void toMainMenu() throws Exception {
        toMainMenu(LEFT_SOFT);
    }

    /** The same with the sound prompt answered by the soft key given. */
    static void toMainMenu(int sound) throws Exception {
        waitForScreen(0);
        press(FIRE);
        waitForState(7);
        press(RIGHT_SOFT);
        waitForScreen(1);
        press(sound);
        waitForState(1);
        press(FIRE);
        waitForScreen(2);
    }
}
