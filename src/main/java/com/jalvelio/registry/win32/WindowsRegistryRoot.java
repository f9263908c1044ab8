/*
 * Maps three short hive names to JNA's predefined root handles, which getKey() returns for opening
 * keys beneath.
 */
package com.jalvelio.registry.win32;

import com.sun.jna.platform.win32.WinReg;

/**
 * The registry hives the agent reads and writes.
 */
public enum WindowsRegistryRoot {
    HKLM(WinReg.HKEY_LOCAL_MACHINE),
    HKCR(WinReg.HKEY_CLASSES_ROOT),
    HKUSR(WinReg.HKEY_USERS);

    private final WinReg.HKEY key;

    WindowsRegistryRoot(WinReg.HKEY key) {
        this.key = key;
    }

    public WinReg.HKEY getKey() {
        return key;
    }
}
