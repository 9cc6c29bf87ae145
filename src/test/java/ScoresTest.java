/*
 * Plays one arcade round until points appear, ends it by zeroing Player.health, and reads the "hs"
 * record as a count followed by pairs of an int score and a UTF string. It then feeds ten scores
 * through DCWind3D.updateScore to check that ten are kept, best first, and opens the table screen,
 * reading its Menu by reflection to check the first row and how the selection moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void aRoundsPointsGoInTheTableWhichKeepsTheTenBest() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertTrue("an arcade round", Phone.waitForRound(3));
        Phone.press(Phone.FIRE);
        // Waits up to about ten seconds for the first points; if none arrive, the later points > 0
        // assertion fails.
        for (int i = 0; i < 200 && Game.points == 0; ++i) {
            Thread.sleep(50);
        }
        Player.health = 0.0F;
        assertTrue(Phone.waitForRound(4));
        int points = Game.points;
        assertTrue(points > 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(2));
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(Display2.readRecord("hs")));
        assertEquals(1, table.readInt());
        assertEquals("the round's points", points, table.readInt());

        // The test expects 10000 down to 1000 afterwards, so the round's own entry must fall out
        // of the ten.
        for (int i = 1; i <= 10; ++i) {
            DCWind3D.updateScore(i * 1000);
        }
        table = new DataInputStream(new ByteArrayInputStream(Display2.readRecord("hs")));
        assertEquals("ten kept", 10, table.readInt());
        for (int i = 10; i >= 1; --i) {
            assertEquals("best first", i * 1000, table.readInt());
            // Each score's string is read and discarded only to move on to the next int.
            table.readUTF();
        }

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the table", Phone.waitForState(4));
        Menu menu = (Menu) Phone.field(MapScreen.class, Phone.field(DCWind3D.class, null, "mapScreen"), "menu");
        assertEquals("1.  10000  ", Phone.item(menu, 0));
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, menu.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(1, menu.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the main menu", Phone.waitForScreen(2));
    }
}
