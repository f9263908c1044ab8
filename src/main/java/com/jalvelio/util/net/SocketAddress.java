/*
 * Gives a network endpoint as a host string and an integer port.
 */
package com.jalvelio.util.net;

public interface SocketAddress {

    String getHost();

    int getPort();
}
