package com.jalvelio.backup;

public interface BaseBackupInfo {
}
