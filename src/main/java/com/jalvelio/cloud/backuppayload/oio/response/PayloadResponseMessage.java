package com.jalvelio.cloud.backuppayload.oio.response;

import com.google.common.base.Preconditions;

/**
 * A message a storage server sends back on a payload connection. A terminal message ends the
 * transfer.
 */
public abstract class PayloadResponseMessage {
    private final PayloadResponseCode code;

    protected PayloadResponseMessage(PayloadResponseCode code) {
        this.code = Preconditions.checkNotNull(code, "code");
    }

    public PayloadResponseCode getCode() {
        return code;
    }

    public abstract boolean isTerminal();

    public abstract void accept(PayloadResponseMessageVisitor visitor);
}
