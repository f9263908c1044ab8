package com.jalvelio.cloud;

import com.google.common.base.Joiner;

/**
 * An error answer without a known meaning; its message joins the reason phrase and the body or
 * error message, whichever are present.
 */
public class UnknownStoragePlatformException extends StoragePlatformException {
    public UnknownStoragePlatformException(int status, String reason, String content) {
        this(status, 0, reason, content);
    }

    public UnknownStoragePlatformException(int status, int code, String reason, String message) {
        super(status, code == 0 ? OTHER_ERROR : code, "HTTP " + status + (code == 0 ? "" : " (error " + code + ")") + ": "
                + Joiner.on(": ").skipNulls().join(reason, message));
    }
}
