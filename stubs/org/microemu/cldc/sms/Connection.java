// Stand-in for the "sms://" connection of org.microemu:microemu-jsr-120, which the registry does
// not serve, and for the carrier's message centre behind it. MicroEmulator's Connector opens
// "sms://NUMBER" by making this class and calling openConnection, which keeps NUMBER.
// newMessage("text") gives a TextMessage addressed to "sms://NUMBER". send records the message
// as one line
//     SMS to <number>: <text>
// (the number taken from the message's address, less any "sms://") appended to the file named by
// the system property sms.outbox, or printed to System.out when it is unset or empty. It runs in the
// emulator host, not on the phone, so it uses JDK classes.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private static final String PREFIX = "sms://";

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        number = stripPrefix(name);
        return this;
    }

    public Message newMessage(String type) {
        Text msg = new Text();
        msg.setAddress(PREFIX + number);
        return msg;
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress() == null ? number : stripPrefix(msg.getAddress());
        String line = "SMS to " + to + ": " + ((TextMessage) msg).getPayloadText();
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null || outbox.length() == 0) {
            System.out.println(line);
            return;
        }
        FileWriter out = new FileWriter(outbox, true);
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
        number = null;
    }

    private static String stripPrefix(String address) {
        return address.startsWith(PREFIX) ? address.substring(PREFIX.length()) : address;
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String addr) {
            address = addr;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
