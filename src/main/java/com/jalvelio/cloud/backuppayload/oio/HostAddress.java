package com.jalvelio.cloud.backuppayload.oio;

import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.Optional;

/**
 * A host a payload connection goes to: the name it was given by and, once resolved, its address.
 */
public class HostAddress {
    private final String hostname;
    private final InetAddress address;

    /**
     * @param address the resolved address, or null when the name was not resolved
     */
    public HostAddress(String hostname, InetAddress address) {
        this.hostname = Preconditions.checkNotNull(hostname, "hostname");
        this.address = address;
    }

    public String getHostname() {
        return hostname;
    }

    public Optional<byte[]> getAddress() {
        return Optional.ofNullable(address).map(InetAddress::getAddress);
    }

    /**
     * The name the address resolves back to, when it differs from the given name.
     */
    public Optional<String> getCanonicalHostname() {
        return Optional.ofNullable(address).map(InetAddress::getCanonicalHostName).filter(name -> !name.equalsIgnoreCase(hostname));
    }

    @Override
    public String toString() {
        return address == null ? hostname : hostname + "/" + address.getHostAddress();
    }
}
