package com.jalvelio.backup;

public class BackupMetaDownloadService {
}
