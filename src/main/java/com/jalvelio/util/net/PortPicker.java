/*
 * Ensures each configured property key holds a port number, picking a free local port for any key
 * whose value is missing, unparsable or zero. updatePropertiesFile reads the store's Properties
 * and fills the gaps with ports from getRandomUnusedPort. It then writes the whole set back
 * through setProperties and returns one PickResult per key, in key order, flagged by whether the
 * port was newly chosen.
 */
package com.jalvelio.util.net;

import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortPicker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortPicker.class);

    /**
     * Never null after construction; a null varargs array becomes an empty one, and
     * updatePropertiesFile then returns an empty list.
     */
    private String[] keys;

    /**
     * isNewValue is true only when the port was generated during this call rather than read from
     * the store.
     */
    public static class PickResult {
        public final String propertyKey;
        public final long propertyValue;
        public final boolean isNewValue;


        public PickResult(String propertyKey, long propertyValue, boolean isNewValue) {
            this.propertyKey = propertyKey;
            this.propertyValue = propertyValue;
            this.isNewValue = isNewValue;
        }
    }


    /**
     * Choose ports with properties matching the given <code>keys</code>
     *
     * @param keys
     */
    public PortPicker(String ... keys) {
        this.keys = keys != null ? keys : new String[0];
    }


    public List<PickResult> updatePropertiesFile(PropertyStore propertyStore) throws IOException {
        Properties props = propertyStore.getProperties();

        List<PickResult> result = new ArrayList<>(keys.length);
        for (String key: keys) {

            Object prop = props.get(key);
            // A missing entry, or text Long.valueOf cannot parse, leaves 0 here, so a value such
            // as "abc" is treated like no entry and replaced.
            long definedPort = 0L;
            if (prop != null) {
                try {
                    definedPort = Long.valueOf(prop.toString());
                } catch (NumberFormatException e) {
                }
            }

            // Check to see if properties file contains the ports
            if (definedPort == 0L) {
                long p = getRandomUnusedPort();
                // Stored as a decimal string so a later parse reads it back. If keys holds the
                // same key twice, the second pass finds this value and reports it with isNewValue
                // false.
                props.put(key, String.valueOf(p));

                result.add(new PickResult(key, p, Boolean.TRUE));
            }
            else {
                result.add(new PickResult(key, definedPort, Boolean.FALSE));
            }
        }

        // update the properties file
        propertyStore.setProperties(props);

        return result;
    }


    /**
     * Lets the OS pick a free port by binding to port 0, then releases it.
     */
    public static long getRandomUnusedPort() throws IOException {
        ServerSocket s = null;
        try {
            s = new ServerSocket(0);
            // Port 0 asks the OS for any free port. The number is read before the finally block
            // closes the socket, so the port is not held open once this returns.
            return s.getLocalPort();
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }
}
