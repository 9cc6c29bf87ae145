/*
 * Picks the second language on the first screen and checks German menu texts and the language
 * index kept as the second int of record s. It then returns to English through the language list
 * in settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theChosenLanguageNamesEveryScreenAndIsKeptInRecordS() throws Exception {
        Phone.start();
        Phone.waitForScreen(0);
        // One Down on the first screen selects the second language before FIRE.
        Phone.press(Phone.DOWN);
        Phone.toMainMenu();
        assertTrue(Phone.waitForScreen(2));
        assertEquals("Spielen", Phone.item(Phone.screen(2), 1));
        assertEquals("Lautstärke", Phone.item(Phone.screen(5), 4));

        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Display2.readRecord("s")));
        // Skips the first int, which MenusTest reads as the volume.
        saved.readInt();
        assertEquals("language kept for the next start", 1, saved.readInt());

        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue("settings", Phone.waitForScreen(5));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertTrue("language list in the settings", Phone.waitForScreen(6));
        // FIRE on the list's first entry picks English again, which shows as Play.
        Phone.press(Phone.FIRE);
        assertTrue("back to the settings", Phone.waitForScreen(5));
        assertEquals("Play", Phone.item(Phone.screen(2), 1));
    }
}
