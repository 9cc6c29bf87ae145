/*
 * Checks that choices made at one start are still there at the next. The first start runs through
 * main in a child JVM and the second runs in the test JVM under the same emulator id. main sets
 * the language, the name, the options, and then plays the first career level. It exits with 0 only
 * when progress, name, volume and difficulty read as expected; the test then restarts and checks
 * the same values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** What a first start chooses is there at the second; the first runs in a JVM of its own. */
public class SecondStartTest {
    /** The first start: German, the name Anna, volume 2, easy, the first career level won. */
    public static void main(String[] args) throws Exception {
        Phone.start(args[0]);
        Phone.waitForScreen(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForCurrent(TextBox.class);
        ((TextBox) Phone.current()).setString("Anna");
        Phone.choose((ProfileScreen) Phone.field(DCWind3D.class, null, "profileScreen"), ProfileScreen.class, "okCommand");
        Phone.waitForScreen(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(5);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(2);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForRound(3);
        Phone.press(Phone.FIRE);
        // Puts every terrain object on the same Stage3D.focusPos object (a shared reference, not a
        // copy) before waiting for round state 4.
        for (int x = 0; x < Terrain.size; ++x) {
            for (int z = 0; z < Terrain.size; ++z) {
                for (int i = 0; i < Terrain.grids[x][z].objects.size(); ++i) {
                    ((Drawable) Terrain.grids[x][z].objects.elementAt(i)).position = Stage3D.focusPos;
                }
            }
        }
        Phone.waitForRound(4);
        // Exits with 1 if any one of the four checks fails; the parent counts any nonzero status
        // as a failed first start.
        System.exit(SettingsStore.progress == 1 && Phone.item(Phone.screen(2), 0).equals("Anna")
                && Display2.getVolume() == 2 && Game.difficultySetting == 0 ? 0 : 1);
    }

    @Test
    public void aSecondStartKeepsLanguageNameVolumeDifficultyAndProgress() throws Exception {
        // System.nanoTime gives each run its own id, so storage left by an earlier run cannot pass
        // for this first start.
        String id = "second-start-" + System.nanoTime();
        try {
            // Uses the same java binary and class path with this class as main, runs it headless,
            // and shares the child's output through inheritIO.
            Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), "SecondStartTest", id).inheritIO().start();
            assertEquals("the first start", 0, first.waitFor());

            Phone.start(id);
            assertTrue("no language list, no name prompt: the sound prompt", Phone.waitForScreen(1));
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForState(1);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitForScreen(2));
            assertEquals("Anna", Phone.item(Phone.screen(2), 0));
            assertEquals("Spielen", Phone.item(Phone.screen(2), 1));
            assertEquals(2, Display2.getVolume());
            assertEquals(0, Game.difficultySetting);
            assertEquals(1, SettingsStore.progress);
        } finally {
            // Runs even on failure: the files in suite-null are deleted first, because File.delete
            // does not remove a folder that still holds files, then the folder itself and the id's
            // home.
            File home = new File(System.getProperty("user.home"), ".microemulator/" + id);
            File[] kept = new File(home, "suite-null").listFiles();
            for (int i = 0; kept != null && i < kept.length; ++i) {
                kept[i].delete();
            }
            new File(home, "suite-null").delete();
            home.delete();
        }
    }
}
