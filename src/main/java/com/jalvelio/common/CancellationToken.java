/*
 * Holds a one-way cancelled flag together with a cancellation source: the first source recorded is
 * kept, but a user cancellation replaces it. Worker code calls check to throw CancelledException
 * once cancelled. It calls isCancellation to tell cancellations apart from real failures among
 * caught throwables.
 */
package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CancellationToken {

    public static final String SYSTEM_SOURCE = "system";
    public static final String USER_SOURCE = "user";
    public static final String STORAGE_PLATFORM_SOURCE = "Storage Platform";

    /**
     * Shared token that ignores cancel, so it never reports cancelled; cancel(String) ends up here
     * too.
     */
    public static final CancellationToken DISABLED = new CancellationToken() {
        @Override
        public void cancel(CancellationSource source) {
            // do nothing
        }
    };

    private final AtomicBoolean cancelled;
    private final AtomicReference<CancellationSource> source;

    public CancellationToken() {
        this(false, null);
    }

    private CancellationToken(boolean cancel, CancellationSource source) {
        this.cancelled = new AtomicBoolean(cancel);
        this.source = new AtomicReference<>(source);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public void cancel(CancellationSource source) {
        checkNotNull(source, "source");
        // A user source replaces any earlier source; any other source is kept only if none was
        // set, so system then user gives USER, and user then system keeps USER.
        if (source == CancellationSource.USER) {
            this.source.set(CancellationSource.USER);
        } else {
            this.source.compareAndSet(null, source);
        }
        // The source is stored before the flag, so a thread that sees cancelled also finds the
        // source set.
        cancelled.set(true);
    }

    /** As cancel(CancellationSource), the source given by its value, e.g. SYSTEM_SOURCE. */
    public void cancel(String source) {
        cancel(CancellationSource.fromValue(source));
    }

    /** Throws CancelledException once cancelled. */
    public void check() {
        if (isCancelled()) {
            throw new CancelledException("cancelled by " + source.get());
        }
    }

    /**
     * True for a CancelledException or an InterruptedException, and for interrupted I/O, such as a
     * read timeout, only once this token is cancelled.
     */
    public boolean isCancellation(Throwable t) {
        return t instanceof CancelledException
                || t instanceof InterruptedException
                || t instanceof InterruptedIOException && isCancelled();
    }

    public CancellationSource getSource() {
        // Throws IllegalStateException before cancellation.
        checkState(cancelled.get(), "source only available if cancelled");
        return source.get();
    }

    /**
     * Creates a token that is already cancelled, with the given source.
     */
    public static CancellationToken cancelled(CancellationSource source) {
        checkNotNull(source, "source");
        return new CancellationToken(true, source);
    }
}
