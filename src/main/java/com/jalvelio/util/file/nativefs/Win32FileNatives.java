package com.jalvelio.util.file.nativefs;

/**
 * The Windows find-file calls of the agent's native library (loaded by
 * {@link com.jalvelio.util.os.JRas}).
 */
public final class Win32FileNatives {
    private Win32FileNatives() {
    }

    /**
     * Fills {@code data} with the first match of the pattern.
     *
     * @return the find handle, 0 when nothing matches
     */
    public static native long nativeFindFirstFile(String pattern, NativeWin32File data);

    /** Fills {@code data} with the next match; null when there is none. */
    public static native NativeWin32File nativeFindNextFile(long handle, NativeWin32File data);

    public static native void nativeFindClose(long handle);

    /** The Windows drive type (GetDriveType) of a root such as "C:\". */
    public static native int nativeDriveType(String root);
}
