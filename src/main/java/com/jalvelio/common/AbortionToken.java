package com.jalvelio.common;

/**
 * supports hierarchies in the responsibilities to acknowledge a cancel abort, i.e. abort and the reason of it
 */
public interface AbortionToken {

    public enum State {
        DISABLED, ABORTED
    }

    /**
     * Shared no-op token: it never reports aborted, ignores abort and any reason, and getReason
     * returns null at once without waiting.
     */
    public static final AbortionToken DISABLED = new AbortionToken() {
        @Override
        public boolean isAborted() {
            return false;
        }
        @Override
        public void abort() {
        }
        @Override
        public void abort(Exception reason) {
        }
        @Override
        public Exception getReason(long timeoutInMillis) throws InterruptedException {
            return null;
        }
        @Override
        public void setReason(Exception reason) {
        }
    };

    boolean isAborted();
    void abort();
    void abort(Exception reason);

    Exception getReason(long timeoutInMillis) throws InterruptedException;

    /**
     * The reason set so far, without waiting for one; null where none has been set yet.
     */
    default Exception getReason() {
        try {
            return getReason(0L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
    void setReason(Exception reason);

    /** This token seen as a failure token: a failure aborts it. */
    default FailureToken asFailureToken() {
        return new FailureToken() {
            @Override
            public void fail(Exception reason) {
                abort(reason);
            }

            @Override
            public boolean isFailed() {
                return isAborted();
            }
        };
    }
}
