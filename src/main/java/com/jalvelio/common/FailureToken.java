package com.jalvelio.common;

/**
 * Records that a part of a task failed, and why.
 */
public interface FailureToken {

    /** A token that ignores failures and never reports failed. */
    FailureToken DISABLED = new FailureToken() {
        @Override
        public void fail(Exception reason) {
            // failures of this part don't matter
        }

        @Override
        public boolean isFailed() {
            return false;
        }
    };

    void fail(Exception reason);

    boolean isFailed();
}
