/*
 * Plays one test-level round through Phone's key presses and waits, checking static game state
 * between steps: choosing the third test level, holding fire during play, a pause menu that
 * changes difficulty and resumes, and a loss forced by zeroing Player.health. Game.testMode is set
 * before Phone.start, and the last check expects that no "hs" record exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
    /**
     * Polls every 50 ms, at most 200 times or about ten seconds, and returns whether
     * Stage3D.stageLevel reached 1; a timeout returns false for the caller's assertTrue to report.
     */
    private static boolean waitForPoints() throws InterruptedException {
        for (int i = 0; i < 200 && Stage3D.stageLevel < 1; ++i) {
            Thread.sleep(50);
        }
        return Stage3D.stageLevel >= 1;
    }

    @Test
    public void aTestLevelRoundSwallowsGrowsPausesAndEnds() throws Exception {
        Game.testMode = true;
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Test Level", Phone.item(Phone.screen(13), 4));
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertTrue("test levels", Phone.waitForScreen(15));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(2));
        assertEquals(3, Game.mode);
        assertEquals("the third level", 413, Terrain.nameId);
        assertTrue("get ready", Phone.waitForRound(3));
        Phone.press(Phone.FIRE);
        assertEquals(1, Game.state);

        // keyPressed and keyReleased are called separately so that Stage3D.reversed can be checked
        // while fire is still held.
        Phone.game.keyPressed(Phone.FIRE);
        assertTrue("fire reverses the turn", Stage3D.reversed);
        Phone.game.keyReleased(Phone.FIRE);
        assertFalse(Stage3D.reversed);
        assertTrue("it swallows and grows", waitForPoints());
        assertTrue(Game.points > 0);
        assertEquals("a segment more", 3, Stage3D.trackHead.count());

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("pause menu", Phone.waitForScreen(4));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForState(2));
        assertEquals("resumed, not restarted", 1, Game.state);
        assertEquals("the chasers take the easy setting", 0, Game.difficulty);

        Player.health = 0.0F;
        assertTrue("the round is lost", Phone.waitForRound(4));
        Phone.press(Phone.FIRE);
        assertTrue("back to the main menu", Phone.waitForScreen(2));
        assertEquals("test rounds enter no points", null, Display2.readRecord("hs"));
    }
}
