/*
 * Device stand-in for JSR-120 (javax.wireless.messaging), which MicroEmulator does not provide:
 * replaces the phone's MessageConnection (a server connection "sms://:<port>", opened through
 * Connector.open and served by org.microemu.cldc.sms.Connection). Only the members the program
 * calls: receive() and, from Connection, close().
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message receive() throws IOException;
}
