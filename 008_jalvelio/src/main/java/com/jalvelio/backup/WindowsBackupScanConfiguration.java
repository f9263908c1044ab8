package com.jalvelio.backup;

public class WindowsBackupScanConfiguration {
}
