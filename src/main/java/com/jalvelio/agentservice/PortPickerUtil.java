/*
 * Tests whether a TCP port is free by binding a server socket to it and closing it at once. A
 * failed bind counts as in use and is logged at debug level.
 */
package com.jalvelio.agentservice;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PortPickerUtil {
    private final Logger LOGGER = LoggerFactory.getLogger(PortPickerUtil.class);

    boolean isPortOpen(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            LOGGER.debug("Application already running on port {}", port, e);
            return false;
        }
    }
}
