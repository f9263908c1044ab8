package com.jalvelio;

public enum StoragePlatformBackupType {
    PENDING(false),   // Not backed-up yet
    ONLINE(true),    // Backed up online in Cloud
    ROLLUP(true),    // Backed up online but rolled-up at the moment
    HSM(true),
    OFFLINE(true),    // Backed up offline i.e. cold storage
    SNAPSHOT(false),
    LOCAL(false),
    IMPORT_PENDING(false),    // Sent on a drive, not yet imported
    FINALISE_PENDING(false),  // Uploaded, not yet finalised
    UNCLASSIFIED(false),
    UNKNOWN(false);
    
    /**
     * Only ONLINE, ROLLUP, HSM and OFFLINE are downloadable; all the others are not.
     */
    private final boolean downloadable;
    
    private StoragePlatformBackupType(boolean isDownloadable) {
        downloadable = isDownloadable;
    }
    
    public boolean isDownloadable() {
        return downloadable;
    }
}
