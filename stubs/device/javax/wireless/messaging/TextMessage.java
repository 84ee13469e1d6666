/*
 * Device stand-in for JSR-120 (javax.wireless.messaging), which MicroEmulator does not provide:
 * replaces the phone's TextMessage. Only the member the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();
}
