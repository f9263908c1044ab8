package com.jalvelio.backup;

public class BackupMetadata {
}
