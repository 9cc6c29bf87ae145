/*
 * On a first start without a name, the profile screen appears and its text box refuses a blank
 * name with an Alert. It keeps a real name in record s as UTF-8, wait, in record p as UTF-8, and
 * shows that name as item 0 of the main menu. Choosing the name again reopens the profile to
 * change it, and the main menu's music returns afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ProfileTest {
    @Test
    public void theNameEnteredAtStartUpHeadsTheMainMenuAndCanBeChanged() throws Exception {
        Phone.start();
        Phone.waitForScreen(0);
        // FIRE on the first screen picks the language and leads on to the profile screen.
        Phone.press(Phone.FIRE);
        assertTrue("no name yet: the profile screen", Phone.waitForState(7));
        ProfileScreen profile = (ProfileScreen) Phone.field(DCWind3D.class, null, "profileScreen");
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForCurrent(TextBox.class));
        TextBox box = (TextBox) Phone.current();
        // Two spaces count as empty, so okCommand shows an Alert instead of moving on.
        box.setString("  ");
        Phone.choose(profile, ProfileScreen.class, "okCommand");
        assertTrue("an empty name is refused", Phone.current() instanceof Alert);
        box.setString("Anna");
        Phone.choose(profile, ProfileScreen.class, "okCommand");
        assertTrue("then the sound prompt", Phone.waitForScreen(1));
        assertEquals("Anna", new String(Display2.readRecord("p"), "UTF-8"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(1);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForScreen(2));
        assertEquals("the name heads the main menu", "Anna", Phone.item(Phone.screen(2), 0));

        // With a name, the selection starts at item 0, so FIRE opens the profile again.
        Phone.press(Phone.FIRE);
        assertTrue("the profile from its entry", Phone.waitForState(7));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForCurrent(TextBox.class));
        ((TextBox) Phone.current()).setString("Ben");
        Phone.choose(profile, ProfileScreen.class, "okCommand");
        assertTrue("back to the main menu", Phone.waitForScreen(2));
        assertEquals("Ben", Phone.item(Phone.screen(2), 0));
        // Returning from the profile to the main menu plays the menu music again.
        assertEquals("the menu music again", new Integer(65538), Phone.field(Display2.class, null, "music"));
    }
}
