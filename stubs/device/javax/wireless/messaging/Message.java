/*
 * Device stand-in for JSR-120 (javax.wireless.messaging), which MicroEmulator does not provide:
 * replaces the phone's Message. The program only tells its kind apart (TextMessage).
 */
package javax.wireless.messaging;

public interface Message {
}
