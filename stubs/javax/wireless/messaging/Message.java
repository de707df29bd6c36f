// Stand-in for the phone's Wireless Messaging API (no package of it is served).
package javax.wireless.messaging;

public interface Message {
}
