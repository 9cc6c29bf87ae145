/*
 * Walks the main menu's wrapping and the settings for volume and difficulty, and checks they are
 * saved in record s. It also opens the help pages and About, the tutorial overlay of the first
 * Play, and the reset question whose yes clears career progress. Each submenu must come back to
 * its parent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MenusTest {
    @Test
    public void everyMenuMovesSelectsAndGoesBackToItsParent() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Menu main = Phone.screen(2);
        assertEquals("Play is the first entry without a profile", 1, main.selectedIndex);
        Phone.press(Phone.UP);
        // Index 0 is left out without a profile, so Up from 1 wraps to the last entry.
        assertEquals("up from the top wraps to About", 7, main.selectedIndex);
        Phone.press(Phone.DOWN);

        // Two Downs from Play at index 1 reach Settings at index 3.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue("settings", Phone.waitForScreen(5));
        Phone.press(Phone.RIGHT);
        assertEquals(4, Display2.getVolume());
        // Volume runs up to 4, and one more Right wraps it to 0, while Left wraps back.
        Phone.press(Phone.RIGHT);
        assertEquals("the volume wraps round", 0, Display2.getVolume());
        Phone.press(Phone.LEFT);
        assertEquals(4, Display2.getVolume());
        // The next row is difficulty, and Right sets it to 2, which the pause menu's slot 7
        // mirrors.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("hard", 2, Game.difficultySetting);
        assertEquals(2, Phone.screen(4).getValue(7));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the main menu", Phone.waitForScreen(2));
        // Record s holds ints in order: volume, then language, then difficulty.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Display2.readRecord("s")));
        assertEquals(4, saved.readInt());
        saved.readInt();
        assertEquals("the settings are saved", 2, saved.readInt());

        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue("help", Phone.waitForScreen(8));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("career help page", Phone.waitForScreen(11));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("back to help", Phone.waitForScreen(8));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2));

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue("about", Phone.waitForScreen(9));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(2));

        Phone.press(Phone.FIRE);
        assertTrue("play menu", Phone.waitForScreen(13));
        assertTrue("the first Play offers the tutorial", ((Boolean) Phone.field(DCWind3D.class, null, "overlayActive")).booleanValue());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(!((Boolean) Phone.field(DCWind3D.class, null, "overlayActive")).booleanValue());

        // Winning level 0 sets progress to 1 so that the reset has something to clear.
        SettingsStore.levelWon(0);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertTrue("reset question", Phone.waitForScreen(14));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("no: back to the play menu", Phone.waitForScreen(13));
        assertEquals("progress left alone", 1, SettingsStore.progress);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(14);
        // Left soft is yes: progress and the first int of record vl go back to 0.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(13));
        assertEquals(0, SettingsStore.progress);
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Display2.readRecord("vl"))).readInt());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2));
    }
}
