package com.jalvelio.service.cloud;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;

/**
 * The storage platform's scan analysis service for the backup account.
 */
public interface StoragePlatformScanAnalysisManagerProvider {
    StoragePlatformScanAnalysisManager get() throws BackupAccountRequiredException;
}
