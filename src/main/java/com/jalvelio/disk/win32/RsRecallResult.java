package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;
import com.google.common.base.Preconditions;

/**
 * Results of an attempted recall to an RS device.
 *
 */

class RsRecallResult {

    /**
     * The status codes available.
     */
    enum Status {
        /** the recall was successful */
        SUCCESS,
        /** the recall needs to be retried */
        RETRY,
        /** the recall has already been completed */
        COMPLETED,
        /** the recall is pending deletion */
        DELETE_PENDING,
        /** the recalled file has been deleted */
        DELETED,
        /** the function is invalid */
        INVALID_FUNCTION,
    }

    private final Status status;
    private final ItemRecallInfo recallInfo;

    /**
     * Creates a new recall result with the given {@code status} and {@code recallInfo}.
     *
     * @param status status code
     * @param recallInfo the recall information
     */

    RsRecallResult(Status status, ItemRecallInfo recallInfo) {
        // Both fields are non-null, so equals and hashCode need no null checks.
        this.status = Preconditions.checkNotNull(status, "status");
        this.recallInfo = Preconditions.checkNotNull(recallInfo, "recallInfo");
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns the recall information.
     *
     * @return the recall information
     */

    public ItemRecallInfo getRecallInfo() {
        return recallInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RsRecallResult that = (RsRecallResult) o;

        if (status != that.status) {
            return false;
        }
        return recallInfo.equals(that.recallInfo);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps hashCode consistent with it.
        int result = status.hashCode();
        result = 31 * result + recallInfo.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "RsRecallResult{"
                + "status=" + status
                + ", recallInfo=" + recallInfo
                + '}';
    }
}
