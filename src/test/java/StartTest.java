/*
 * Walks a first start from the language list through profile, sound prompt and intro to the main
 * menu. It then checks that the quit question's right soft key returns to the menu and its left
 * soft key sets exitRequested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartReachesTheMainMenuAndQuitAsksFirst() throws Exception {
        Phone.start();
        assertTrue("language list", Phone.waitForScreen(0));
        Phone.press(Phone.FIRE);
        assertTrue("profile", Phone.waitForState(7));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("sound prompt", Phone.waitForScreen(1));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("intro", Phone.waitForState(1));
        Phone.press(Phone.FIRE);
        // A single fire press during the intro is expected to move introTime to 2500 or beyond.
        assertTrue("a key skips the intro's first half", Phone.field("introTime") >= 2500);
        assertTrue("main menu", Phone.waitForScreen(2));
        assertEquals("Play", Phone.item(Phone.screen(2), 1));

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("quit question", Phone.waitForScreen(3));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("no: back to the main menu", Phone.waitForScreen(2));
        assertFalse(Phone.game.exitRequested);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(3);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("yes ends the MIDlet", Phone.game.exitRequested);
    }
}
