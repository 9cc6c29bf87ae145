/*
 * Opens the more-games pages from the main menu and steps through their three pages with wrapping.
 * It follows a link and checks that the request is printed to standard output and that the main
 * menu returns. It then clears Display.midlet so the request fails. The selected index of LinkMenu
 * serves as the page, where -2 is the no-link page and -1 the retry page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class LinksTest {
    private static int page() throws Exception {
        return ((Integer) Phone.field(LinkMenu.class, null, "selectedIndex")).intValue();
    }

    @Test
    public void moreGamesStepsThroughThePagesAndOpensTheirLinks() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // From Play at index 1, four Downs reach More games at index 5.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertTrue("more games", Phone.waitForState(5));
        assertEquals("the none entry is left out", 3, ((Menu[]) Phone.field(LinkMenu.class, null, "itemMenus")).length);
        // With three pages, Left from 0 wraps to 2, and two Rights go 2 to 0 to 1.
        Phone.press(Phone.LEFT);
        assertEquals("left from the first page wraps", 2, page());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, page());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the empty entry has no link", -2, page());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("back to its page", 1, page());

        // Standard output is captured while the link opens, because the request is printed there,
        // and it is restored before the checks so that failures print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(500);
        System.setOut(out);
        assertTrue(seen.toString(), seen.toString().contains("http://localhost:8080/games?g=all&aid=YOUR_APP_ID&clk=0&car=demo&lng=en"));
        assertTrue("back to the main menu", Phone.waitForScreen(2));

        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        MIDlet midlet = Display.midlet;
        // With Display.midlet null the request fails, and the field is restored right after the
        // key.
        Display.midlet = null;
        Phone.press(Phone.LEFT_SOFT);
        Display.midlet = midlet;
        assertEquals("the retry page when the request fails", -1, page());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(2));
    }
}
