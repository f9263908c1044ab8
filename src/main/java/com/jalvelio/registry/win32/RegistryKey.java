/*
 * Owns one open registry key handle and releases it on close, so it fits try-with-resources; the
 * package-private constructor keeps creation inside this package.
 */
package com.jalvelio.registry.win32;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinReg;

/**
 * An open registry key handle; closing it closes the handle.
 */
public class RegistryKey implements AutoCloseable {
    private WinReg.HKEY handle;

    RegistryKey(WinReg.HKEY handle) {
        this.handle = handle;
    }

    public WinReg.HKEY getHandle() {
        return handle;
    }

    @Override
    public void close() {
        // The handle is cleared before RegCloseKey, so a second close does nothing.
        if (handle != null) {
            WinReg.HKEY h = handle;
            handle = null;
            Advapi32.INSTANCE.RegCloseKey(h);
        }
    }
}
