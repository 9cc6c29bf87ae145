/*
 * Writes a temporary JAD whose Item-5 is none, so More games has no page to show. It must return
 * to the main menu, which must still take keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class NoLinksTest {
    @Test
    public void moreGamesWithEveryPageLeftOutGoesBackToTheMainMenu() throws Exception {
        File jad = File.createTempFile("nolinks", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Wind 3D, , DCWind3DMIDlet\nMIDlet-Name: Wind 3D\nMIDlet-Vendor: Wind 3D\n"
                + "MIDlet-Version: 1.0\nItem-5: none\n");
        out.close();
        // Must be set before Phone.start so the MIDlet reads this JAD.
        Phone.jad = jad.getPath();
        Phone.start();
        Phone.toMainMenu();
        // Four Downs from Play reach More games.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(2));
        Menu main = Phone.screen(2);
        int selected = main.selectedIndex;
        Phone.press(Phone.DOWN);
        assertEquals("the menu still takes keys", selected + 1, main.selectedIndex);
    }
}
