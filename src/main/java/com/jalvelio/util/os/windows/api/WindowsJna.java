/*
 * Holds each Windows library as a memoized supplier, so the native load happens on the first get
 * and later gets reuse it.
 */
package com.jalvelio.util.os.windows.api;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

/**
 * The Windows libraries, each loaded on first use.
 */
public final class WindowsJna {
    /**
     * Guava's memoize loads the library once even with concurrent callers; a load failure surfaces
     * from get.
     */
    public static final Supplier<Ole32> OLE32 =
            Suppliers.memoize(() -> Native.load("ole32", Ole32.class, W32APIOptions.DEFAULT_OPTIONS));

    private WindowsJna() {
    }
}
