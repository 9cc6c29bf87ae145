// Stand-in for JSR-120 WMA's MessageConnection (javax.wireless.messaging);
// org.microemu:microemu-jsr-120 is not served by the registry. org.microemu.cldc.sms.Connection
// implements it.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
