/*
 * Runs the tell-a-friend SMS form three ways, with sms.outbox pointing at a file: back without
 * sending, sending with no number and then with one, and sending to a path that cannot be written.
 * Outcomes are read from SmsScreen's static state field by reflection and from the outbox file, to
 * which the sms Connection appends one "SMS to <number>: <text>" line per message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SmsTest {
    /**
     * Reads SmsScreen's static int field state, passing null because no instance is involved.
     */
    private static int smsState() throws Exception {
        return ((Integer) Phone.field(SmsScreen.class, null, "state")).intValue();
    }

    private static SmsScreen openForm() throws Exception {
        Phone.press(Phone.DOWN, 5);
        Phone.press(Phone.FIRE);
        assertTrue("tell a friend", Phone.waitForState(3));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the form", Phone.waitForCurrent(Form.class));
        return (SmsScreen) Phone.field(SmsScreen.class, null, "instance");
    }

    @Test
    public void tellAFriendSendsTheMessageAndAsksForAMissingNumber() throws Exception {
        // Creating the temp file and then deleting it leaves a unique path with no file, so
        // outbox.exists() shows whether anything was sent.
        File outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.start();
        Phone.toMainMenu();

        Phone.choose(openForm(), SmsScreen.class, "backCommand");
        assertTrue("back leaves without sending", Phone.waitForScreen(2));
        assertFalse(outbox.exists());
        assertEquals("the menu music again", new Integer(65538), Phone.field(Display2.class, null, "music"));

        SmsScreen sms = openForm();
        Phone.choose(sms, SmsScreen.class, "okCommand");
        // No Phone helper waits on the send, so a fixed 300 ms pause comes before state is read.
        Thread.sleep(300);
        assertEquals("the screen that asks for a number", 5, smsState());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("back to the form", Phone.waitForCurrent(Form.class));
        ((TextField) ((Form) Phone.current()).get(0)).setString("5551234");
        Phone.choose(sms, SmsScreen.class, "okCommand");
        Thread.sleep(300);
        assertEquals("sent", 3, smsState());
        assertEquals("SMS to 5551234: " + Display2.text(69) + "\n", new String(java.nio.file.Files.readAllBytes(outbox.toPath()), "UTF-8"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(2));

        // The outbox now exists as a regular file, so FileWriter cannot open a path beneath it;
        // send then throws, and the failure state 4 is expected.
        System.setProperty("sms.outbox", outbox.getPath() + "/cannot/be/written");
        sms = openForm();
        ((TextField) ((Form) Phone.current()).get(0)).setString("5551234");
        Phone.choose(sms, SmsScreen.class, "okCommand");
        Thread.sleep(300);
        assertEquals("the failure screen", 4, smsState());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForScreen(2));
    }
}
