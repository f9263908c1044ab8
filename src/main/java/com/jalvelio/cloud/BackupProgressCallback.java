package com.jalvelio.cloud;

/**
 * Progress of a backup payload transfer.
 */
public interface BackupProgressCallback extends ProgressCallback {
    /**
     * Reports nowhere, for transfers nobody watches.
     */
    BackupProgressCallback DISABLED = new BackupProgressCallback() {
        @Override
        public void total(long totalSize) {
            // nobody watches
        }

        @Override
        public void progress(long totalBytesWritten) {
            // nobody watches
        }
    };
}
