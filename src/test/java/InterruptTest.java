import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptTest {
    @Test
    public void anInterruptionDuringPlayOpensThePauseMenuAndContinueGoesOn() throws Exception {
        Phone.start("");
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals("the sound prompt's no turns sound off", 0, Display2.getSelection());
        Phone.press(Phone.FIRE);
        assertTrue("play menu", Phone.waitForScreen(13));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertTrue("arcade round", Phone.waitForState(2));
        assertEquals(1, Game.mode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForRound(1));
        Thread.sleep(1000);

        Phone.game.hideNotify();
        Phone.game.showNotify();
        assertTrue("pause menu", Phone.waitForScreen(4));
        float progress = Stage3D.progress;
        int points = Game.points;
        Thread.sleep(500);
        assertEquals("nothing moves while paused", points, Game.points);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(2));
        assertEquals("the round goes on where it stopped", 1, Game.state);
        assertTrue(Stage3D.progress >= progress);
    }
}
