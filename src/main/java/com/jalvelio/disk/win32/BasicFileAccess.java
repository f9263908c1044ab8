package com.jalvelio.disk.win32;

/**
 * Access rights used to open files and devices.
 */
enum BasicFileAccess {
    /**
     * FILE_READ_DATA | FILE_READ_ATTRIBUTES | ACCESS_SYSTEM_SECURITY | READ_CONTROL | SYNCHRONIZE.
     */
    ReadDataWithSystemSecurity(Win32Constants.FILE_READ_DATA | Win32Constants.FILE_READ_ATTRIBUTES
            | Win32Constants.ACCESS_SYSTEM_SECURITY | Win32Constants.READ_CONTROL | Win32Constants.SYNCHRONIZE);

    private final int desiredAccess;

    BasicFileAccess(int desiredAccess) {
        this.desiredAccess = desiredAccess;
    }

    int getDesiredAccess() {
        return desiredAccess;
    }
}
