/*
 * Contract for reporting storage-platform error messages; EMPTY is a shared implementation that
 * ignores both calls, for callers with nowhere to report.
 */
package com.jalvelio.agentservice.logging;

public interface LogStoragePlatformErrorMessenger {

    void addLoggingErrorMessageForAssociatedTask();

    void addErrorMessage(String message);

    LogStoragePlatformErrorMessenger EMPTY = new LogStoragePlatformErrorMessenger() {

        @Override
        public void addLoggingErrorMessageForAssociatedTask() {
            // do nothing
        }

        @Override
        public void addErrorMessage(String message) {
            // do nothing
        }
    };

}
