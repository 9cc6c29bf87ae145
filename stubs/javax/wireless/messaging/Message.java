// Stand-in for JSR-120 WMA's Message (javax.wireless.messaging); org.microemu:microemu-jsr-120 is
// not served by the registry.
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String addr);
}
