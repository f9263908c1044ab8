/*
 * Holds the storage system and the analysis scan settings in final fields; the constructor stores
 * both references as given, without checks, and the getters return them.
 */
package com.jalvelio.analysis;

import com.jalvelio.disk.StorageSystem;

public class AnalysisConfiguration {
    private final StorageSystem storageSystem;
    private final AnalysisScanConfiguration scanConfiguration;

    public AnalysisConfiguration(StorageSystem storageSystem, AnalysisScanConfiguration scanConfiguration) {
        this.storageSystem = storageSystem;
        this.scanConfiguration = scanConfiguration;
    }

    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    public AnalysisScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

}
