/*
 * Starts the tutorial, career and arcade rounds from the play menu in turn. The tutorial comes
 * from the first Play's overlay. It checks the mode, the tutorial's frozen and hidden chasers and
 * the career level name, and that only arcade asks before quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {
    /**
     * Waits for loading state 2, then get-ready state 3. FIRE starts play in state 1, and right
     * soft opens the pause menu.
     */
    private static void startRound() throws Exception {
        assertTrue(Phone.waitForState(2));
        assertTrue("get ready", Phone.waitForRound(3));
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("pause menu", Phone.waitForScreen(4));
    }

    @Test
    public void eachModeStartsItsRoundAndOnlyArcadeAsksBeforeQuitting() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.LEFT_SOFT);
        startRound();
        assertEquals("the first Play's yes starts the tutorial", 2, Game.mode);
        assertTrue("its chasers stand still and do no harm", Game.frozen && Game.hidden);
        // From the pause menu, right soft quits straight to the main menu in the tutorial and in
        // career.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        startRound();
        assertEquals("career", 0, Game.mode);
        assertEquals("on its first level", 411, Terrain.nameId);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForScreen(2));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.FIRE);
        startRound();
        assertEquals("arcade", 1, Game.mode);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("quitting arcade asks first", Phone.waitForScreen(16));
        // On the quit question, right soft means no and left soft means yes.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("no: back to the pause menu", Phone.waitForScreen(4));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(16);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(2));
    }
}
