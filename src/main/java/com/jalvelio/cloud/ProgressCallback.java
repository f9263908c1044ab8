package com.jalvelio.cloud;

/**
 * Receives the total size of a transfer once it is known, then its running byte total.
 */
public interface ProgressCallback extends ProgressOnlyCallback {
    void total(long totalSize);

    /**
     * A callback that passes the running totals on and ignores the total size.
     */
    static ProgressCallback progressOnly(ProgressOnlyCallback callback) {
        return new ProgressCallback() {
            @Override
            public void total(long totalSize) {
                // the total is of no interest to a progress-only callback
            }

            @Override
            public void progress(long totalBytesWritten) {
                callback.progress(totalBytesWritten);
            }
        };
    }

    /**
     * A callback that drops every report, for outputs whose progress is not shown.
     */
    static ProgressCallback ignored() {
        return progressOnly(totalBytesWritten -> {
            // progress of this output is not reported
        });
    }
}
