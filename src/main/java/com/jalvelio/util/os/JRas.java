package com.jalvelio.util.os;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the agent's native library once and tells whether it is there. Without it the callers
 * use their pure Java paths.
 */
public final class JRas {
    private static final Logger LOGGER = LoggerFactory.getLogger(JRas.class);
    /** The native library's name, as System.loadLibrary takes it. */
    static final String LIBRARY = "jras";

    private static Boolean loaded;

    private JRas() {
    }

    /** Loads the library on the first call. */
    public static synchronized boolean isAvailable() {
        if (loaded == null) {
            try {
                System.loadLibrary(LIBRARY);
                loaded = true;
            } catch (UnsatisfiedLinkError | SecurityException e) {
                LOGGER.info("Native library {} not loaded: {}", LIBRARY, e.getMessage());
                loaded = false;
            }
        }
        return loaded;
    }

    public static boolean isNativeLibrariesAvailable() {
        return isAvailable();
    }
}
