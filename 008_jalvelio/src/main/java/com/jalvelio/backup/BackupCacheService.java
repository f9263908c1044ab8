package com.jalvelio.backup;

public class BackupCacheService {
}
