package com.jalvelio.common.system;

/**
 * Loads native libraries into the process; a service so that callers can be given another.
 */
public class SystemLoaderService {

    public static final SystemLoaderService INSTANCE = new SystemLoaderService();

    /** Loads the native library of the given absolute file name. */
    public void load(String fileName) {
        System.load(fileName);
    }
}
