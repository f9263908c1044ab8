package com.jalvelio.scan;

import com.google.common.base.Joiner;

import java.util.Objects;

/**
 * The device of network volumes: one for all shares (INSTANCE), one per server or one per share,
 * so that scans of shares on different devices may run in parallel.
 */
public class NetworkDevice implements Device {
    public static final NetworkDevice INSTANCE = new NetworkDevice(null, null);

    private final String serverName;
    private final String shareName;

    public NetworkDevice(String serverName) {
        this(serverName, null);
    }

    public NetworkDevice(String serverName, String shareName) {
        this.serverName = serverName;
        this.shareName = shareName;
    }

    public static boolean isNetworkDevice(Device device) {
        return device instanceof NetworkDevice;
    }

    @Override
    public String getName() {
        return "network" + (serverName == null ? "" : ":" + Joiner.on('\\').skipNulls().join(serverName, shareName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkDevice that = (NetworkDevice) o;
        return Objects.equals(serverName, that.serverName) && Objects.equals(shareName, that.shareName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverName, shareName);
    }

    @Override
    public String toString() {
        return "NetworkDevice{" + getName() + '}';
    }
}
