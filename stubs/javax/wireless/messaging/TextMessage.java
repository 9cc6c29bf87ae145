// Stand-in for JSR-120 WMA's TextMessage (javax.wireless.messaging); org.microemu:microemu-jsr-120
// is not served by the registry.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
