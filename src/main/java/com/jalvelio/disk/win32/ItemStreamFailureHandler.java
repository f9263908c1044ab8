/*
 * Callbacks for a backup stream that failed. A handler tells the caller whether to report or
 * suppress the failure, and suppress and report turn a plain callback into a handler with a fixed
 * answer.
 */
package com.jalvelio.disk.win32;

interface ItemStreamFailureHandler {
    @FunctionalInterface
    interface SimpleHandler {
        void streamFailed(BackupOperatorStream stream);
    }

    enum FailureReportStrategy {
        REPORT,
        SUPPRESS
    }

    FailureReportStrategy streamFailed(BackupOperatorStream stream);

    static ItemStreamFailureHandler suppress(SimpleHandler handler) {
        return stream -> {
            handler.streamFailed(stream);
            return FailureReportStrategy.SUPPRESS;
        };
    }

    static ItemStreamFailureHandler report(SimpleHandler handler) {
        return stream -> {
            handler.streamFailed(stream);
            return FailureReportStrategy.REPORT;
        };
    }
}
