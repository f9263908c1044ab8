package com.jalvelio.backup;

public class BackupCleanupService {
}
