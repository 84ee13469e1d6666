/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's PIMException. Only what the program calls.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
