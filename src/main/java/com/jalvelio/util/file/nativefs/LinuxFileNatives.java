package com.jalvelio.util.file.nativefs;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Unix directory calls of the agent's native library (loaded by
 * {@link com.jalvelio.util.os.JRas}).
 */
public final class LinuxFileNatives {
    private LinuxFileNatives() {
    }

    /**
     * Fills {@code data} with the first entry of the directory matching the filter.
     *
     * @return the directory handle
     */
    public static native long nativeFindFirstFile(String directory, NativeUnixFile data, String filter)
            throws FileNotFoundException;

    /** Fills {@code data} with the next matching entry; null when there is none. */
    public static native NativeUnixFile nativeFindNextFile(long handle, String directory, NativeUnixFile data,
            String filter) throws IOException;

    public static native void nativeFindClose(long handle);

    public static native boolean nativeisLink(String path);
}
