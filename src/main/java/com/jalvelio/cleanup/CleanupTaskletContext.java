package com.jalvelio.cleanup;

import com.jalvelio.common.CancellationToken;

import java.util.concurrent.atomic.AtomicReference;

/**
 * What one cleanup task shares with its tasklets: the cancellation token and the status text.
 */
public class CleanupTaskletContext {
    private final CancellationToken cancellationToken = new CancellationToken();
    private final AtomicReference<String> statusText = new AtomicReference<>();

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public AtomicReference<String> getStatusText() {
        return statusText;
    }
}
