package com.jalvelio.disk.win32;

/**
 * Access rights used to open files and devices.
 */
enum BasicFileAccess {
    /**
     * FILE_READ_DATA | FILE_READ_ATTRIBUTES | ACCESS_SYSTEM_SECURITY | READ_CONTROL | SYNCHRONIZE.
     */
    ReadDataWithSystemSecurity(0x00000001 | 0x00000080 | 0x01000000 | 0x00020000 | 0x00100000);

    private final int desiredAccess;

    BasicFileAccess(int desiredAccess) {
        this.desiredAccess = desiredAccess;
    }

    int getDesiredAccess() {
        return desiredAccess;
    }
}
