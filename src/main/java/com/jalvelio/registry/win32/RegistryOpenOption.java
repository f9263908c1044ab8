package com.jalvelio.registry.win32;

import com.sun.jna.platform.win32.WinNT;

/**
 * Options of RegOpenKeyEx.
 */
public enum RegistryOpenOption {
    NON_VOLATILE(WinNT.REG_OPTION_NON_VOLATILE),
    /** Opens the key with backup and restore privileges, ignoring its security descriptor. */
    BACKUP_RESTORE(WinNT.REG_OPTION_BACKUP_RESTORE);

    private final int flag;

    RegistryOpenOption(int flag) {
        this.flag = flag;
    }

    int getFlag() {
        return flag;
    }
}
