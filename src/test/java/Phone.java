import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator without a window (org.microemu.app.Headless), with a fresh record
 * store in memory, and works it key by key as a user would. Each test class runs in its own JVM.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static DCWind3D game;

    /** Starts the MIDlet with the JAD of the repository plus extra "name: value" lines. */
    static DCWind3D start(String extraJad) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("dcwind3d.jad").toPath()), "UTF-8") + extraJad);
        out.close();
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "DCWind3DMIDlet"});
        for (int i = 0; i < 100 && !(current() instanceof DCWind3D); ++i) {
            Thread.sleep(50);
        }
        game = (DCWind3D) current();
        return game;
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null
                : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key, then gives the loop time to take it. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    /** A private static field of DCWind3D: the state and screen the game is on. */
    static int field(String name) throws Exception {
        Field f = DCWind3D.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits until DCWind3D shows menu screen n (state 0), up to 10 s; false if it never does. */
    static boolean waitForScreen(int n) throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (field("state") == 0 && field("currentScreen") == n) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static boolean waitForState(int state) throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (field("state") == state) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** From a first start to the main menu: English, no name, sound on, the intro skipped. */
    static void toMainMenu() throws Exception {
        waitForScreen(0);
        press(FIRE);
        waitForState(7);
        press(RIGHT_SOFT);
        waitForScreen(1);
        press(LEFT_SOFT);
        waitForState(1);
        press(FIRE);
        waitForScreen(2);
    }
}
