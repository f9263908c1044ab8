package com.jalvelio.util.net;

import java.text.ParseException;
import java.util.Objects;

/**
 * A proxy server given as "host:port", the form in which the connection settings store it.
 */
public final class Proxy {

    private final String host;
    private final int port;

    public Proxy(String host, int port) {
        this.host = Objects.requireNonNull(host, "host");
        this.port = port;
    }

    /**
     * Parses "host:port"; null or blank text means no proxy and gives null.
     *
     * @throws ParseException if the text has no port or the port is not a number from 1 to 65535
     */
    public static Proxy parse(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            throw new ParseException("Proxy must be given as host:port: '" + value + "'", Math.max(colon, 0));
        }
        try {
            int port = Integer.parseInt(value.substring(colon + 1));
            if (port < 1 || port > 65535) {
                throw new ParseException("Proxy port out of range: '" + value + "'", colon + 1);
            }
            return new Proxy(value.substring(0, colon), port);
        } catch (NumberFormatException ex) {
            throw new ParseException("Proxy port is not a number: '" + value + "'", colon + 1);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The stored form, which {@link #parse(String)} reads back.
     */
    public String stream() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Proxy)) {
            return false;
        }
        Proxy other = (Proxy) o;
        return port == other.port && host.equals(other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return stream();
    }
}
