/*
 * Host and port pair naming a network endpoint.
 */
package com.jalvelio.agentservice;

interface SocketAddress {

    String getHost();

    int getPort();
}
