/*
 * Lets a payload connection ask which proxy to use for a destination host and port. An empty
 * Optional means the connection goes direct. Proxy and Credentials are immutable: they clone their
 * arrays both on the way in and on the way out, so neither a caller nor a consumer can change the
 * stored addresses or password.
 */
package com.jalvelio.cloud.backuppayload;

import com.jalvelio.cloud.backuppayload.oio.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

/**
 * Tells which proxy, if any, a payload connection to the host and port goes through.
 */
@FunctionalInterface
public interface ProxySupplier {
    /**
     * Implementations may throw UnknownHostException when a name cannot be resolved.
     */
    Optional<Proxy> getProxy(HostAddress host, int port) throws UnknownHostException;

    enum Protocol {
        HTTP
    }

    /**
     * A proxy: its protocol, addresses, port and, when it requires them, credentials.
     */
    final class Proxy {
        private final Protocol protocol;
        private final InetAddress[] addresses;
        private final int port;
        private final Credentials credentials;

        public Proxy(Protocol protocol, InetAddress[] addresses, int port, Credentials credentials) {
            this.protocol = protocol;
            // Cloned so that later changes to the caller's array do not reach the proxy. A null
            // array fails here with a NullPointerException.
            this.addresses = addresses.clone();
            this.port = port;
            this.credentials = credentials;
        }

        public Protocol getProtocol() {
            return protocol;
        }

        public InetAddress[] getAddresses() {
            return addresses.clone();
        }

        public int getPort() {
            return port;
        }

        public Optional<Credentials> getCredentials() {
            // Credentials may be null for a proxy that needs no login, and this method reports
            // that case as empty.
            return Optional.ofNullable(credentials);
        }
    }

    final class Credentials {
        private final String username;
        private final char[] password;

        public Credentials(String username, char[] password) {
            this.username = username;
            this.password = password.clone();
        }

        public String getUsername() {
            return username;
        }

        public char[] getPassword() {
            return password.clone();
        }
    }
}
