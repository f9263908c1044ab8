package com.jalvelio.backup.patching;

import com.jalvelio.backup.PayloadResult;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.IndexEntryState;

/**
 * The outcome of processing one item: the state and thumbprint its index entry gets and what was
 * written for it.
 */
final class ProcessItemResult {
    private final IndexEntryState state;
    private final Thumbprint thumbprint;
    private final PayloadResult payloadResult;

    ProcessItemResult(IndexEntryState state, Thumbprint thumbprint, PayloadResult payloadResult) {
        this.state = state;
        this.thumbprint = thumbprint;
        this.payloadResult = payloadResult;
    }

    IndexEntryState getState() {
        return state;
    }

    Thumbprint getThumbprint() {
        return thumbprint;
    }

    PayloadResult getPayloadResult() {
        return payloadResult;
    }
}
