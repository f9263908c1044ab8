/*
 * Picks the port for a setting kept in a PropertyStore. A stored value that is a valid port number
 * and can currently be bound is reused; otherwise the operating system assigns a free port, which
 * is written back to the store. getPortResult returns the key, the port and whether a new value
 * was stored, so callers can tell a reused port from a freshly chosen one.
 */
package com.jalvelio.agentservice;

import com.jalvelio.util.setting.PropertyStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

class PortPicker {
    /**
     * Compared by value, so two results with the same key, port and flag are equal.
     */
    static class PickResult {
        final String propertyKey;
        final long propertyValue;
        final boolean isNewValue;

        PickResult(String propertyKey, long propertyValue, boolean isNewValue) {
            this.propertyKey = propertyKey;
            this.propertyValue = propertyValue;
            this.isNewValue = isNewValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PickResult that = (PickResult) o;
            return propertyValue == that.propertyValue &&
                    isNewValue == that.isNewValue &&
                    Objects.equals(propertyKey, that.propertyKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(propertyKey, propertyValue, isNewValue);
        }
    }
    private final PortPickerUtil portPickerUtil;

    @VisibleForTesting
    public PortPicker(PortPickerUtil portPickerUtil) {
        this.portPickerUtil = portPickerUtil;
    }

    /**
     * The production constructor; tests pass their own PortPickerUtil to control which ports
     * appear free.
     */
    PortPicker() {
        this.portPickerUtil = new PortPickerUtil();
    }

    PickResult getPortResult(PropertyStore propertyStore, String key) {
        final Properties properties = propertyStore.getProperties();
        // For example, a stored "8080" that can be bound gives (key, 8080, false). A missing,
        // non-numeric or "70000" value leads to a new port with isNewValue true.
        return getAvailablePort(properties, key)
                .map(port -> new PickResult(key, port, false))
                .orElseGet(() -> updatePropertiesFile(properties, propertyStore, key));
    }

    private PickResult updatePropertiesFile(Properties properties, PropertyStore propertyStore, String key) {
        try {
            long p = getRandomUnusedPort();
            properties.put(key, String.valueOf(p));
            // The whole properties object, including the new key, is saved back. An IOException
            // from choosing or saving the port is rethrown as a RuntimeException.
            propertyStore.setProperties(properties);
            return new PickResult(key, p, true);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private Optional<Integer> getAvailablePort(Properties properties, String key) {
        return Optional.ofNullable(properties.get(key))
                .map(Object::toString)
                .filter(this::isValidPortNumber)
                .map(Integer::valueOf)
                .filter(portPickerUtil::isPortOpen);
    }

    private boolean isValidPortNumber(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }

        try {
            final Integer portValue = Integer.valueOf(value);
            // Accepts 1 to 65535, so zero is excluded.
            return portValue > 0 && portValue <= 65535;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static long getRandomUnusedPort() throws IOException {
        // Binding to port 0 makes the system choose a free port; the socket is closed on return,
        // which leaves the port unbound.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
