package com.jalvelio.backup;

public class BackupMetadataService {
}
