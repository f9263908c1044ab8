package com.jalvelio.event.win32;

/**
 * Opens, for one backup, the capture of the Windows event log entries written while it runs.
 */
@FunctionalInterface
public interface WindowsEventLogCaptureSupplier {

    WindowsEventLogCapture create();
}
