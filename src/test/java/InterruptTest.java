/*
 * Answers the sound prompt with sound off and starts an arcade round on the emulated phone. It
 * then calls hideNotify and showNotify on the game and checks that the pause menu opens, the music
 * stops and elapsed time stands still. Choosing continue must resume the same round with its
 * music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptTest {
    @Test
    public void anInterruptionDuringPlayOpensThePauseMenuAndContinueGoesOn() throws Exception {
        Phone.start();
        Phone.toMainMenu(Phone.RIGHT_SOFT);
        assertEquals("the sound prompt's no turns sound off", 0, Display2.getVolume());
        Phone.press(Phone.FIRE);
        assertTrue("play menu", Phone.waitForScreen(13));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertTrue("arcade round", Phone.waitForState(2));
        assertEquals(1, Game.mode);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForRound(1));
        // A second of play makes elapsedTime nonzero before the interruption.
        Thread.sleep(1000);

        Phone.game.hideNotify();
        Phone.game.showNotify();
        assertTrue("pause menu", Phone.waitForScreen(4));
        assertEquals("the sounds stop", -1, Phone.field(Display2.class, null, "music"));
        float time = Stage3D.elapsedTime;
        Thread.sleep(500);
        assertEquals("nothing moves while paused", time, Stage3D.elapsedTime, 0.0F);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(2));
        assertEquals("the round goes on where it stopped", 1, Game.state);
        assertTrue(Stage3D.elapsedTime > time);
        // The music field must return to the arcade round's value instead of -1.
        assertEquals("with its music", new Integer(65540), Phone.field(Display2.class, null, "music"));
    }
}
