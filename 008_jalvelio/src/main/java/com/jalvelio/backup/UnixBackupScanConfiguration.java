package com.jalvelio.backup;

public class UnixBackupScanConfiguration {
}
