/*
 * Device stand-in for JSR-120 (javax.wireless.messaging): replaces the phone's SMS port.
 * MicroEmulator's Connector serves a URL "<scheme>://..." with the class
 * org.microemu.cldc.<scheme>.Connection (loaded by the emulator's class loader, so this class
 * must be on the emulator's class path), so Connector.open("sms://:<port>") lands here.
 * Transport: the server connection listens on TCP <host>:<port> (host: system property mobileclient.sms.host,
 * default 127.0.0.1); each TCP connection carries
 * one text message, its UTF-8 bytes until the sender closes.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private ServerSocket server;

    /** name is the whole URL, e.g. "sms://:3721". */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        int port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
        connection.server = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("mobileclient.sms.host", "127.0.0.1")));
        return connection;
    }

    /** Blocks until a sender connects, then reads its message until it closes. */
    public Message receive() throws IOException {
        Socket socket = server.accept();
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            final String text = new String(bytes.toByteArray(), "UTF-8");
            return new TextMessage() {
                public String getPayloadText() {
                    return text;
                }
            };
        } finally {
            socket.close();
        }
    }

    /** Stops listening; a receive() waiting for a sender then throws. */
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }
}
