/*
 * Probes local TCP ports by opening a server socket and closing it straight away.
 */
package com.talrotro.agent.datastore.utils;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketUtil {

    private static final Logger logger = LoggerFactory.getLogger(SocketUtil.class);

    public static int findFreePort() {
        // Port 0 lets the OS pick an unused port, which is released on close, so another process
        // may take it first; failure returns -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            logger.error("Unable to get a free port", e);
        }
        return -1;
    }

    public static boolean isPortAvailable(int port) {
        // Binding only succeeds when the port is free.
        try (ServerSocket ss = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            logger.error("Unable to get a free port", e);
        }
        return false;
    }

}
