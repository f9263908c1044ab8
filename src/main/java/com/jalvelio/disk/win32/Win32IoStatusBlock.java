package com.jalvelio.disk.win32;

/**
 * IO_STATUS_BLOCK: the status of a completed Nt* call and its information value, usually the
 * number of bytes transferred.
 */
final class Win32IoStatusBlock {
    private final NTSTATUS status;
    private final long information;

    Win32IoStatusBlock(int status, long information) {
        this.status = new NTSTATUS(status);
        this.information = information;
    }

    NTSTATUS getStatus() {
        return status;
    }

    long getInformation() {
        return information;
    }
}
