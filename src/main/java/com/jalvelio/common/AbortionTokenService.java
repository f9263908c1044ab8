/*
 * Keeps a one-way abort flag plus an exception explaining it, and forwards both to a fixed list of
 * child tokens. The reason can only be set once the token is aborted. Readers of the reason wait
 * on a one-shot latch until one arrives.
 */
package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * supports hierarchies in the responsibilities to acknowledge a cancel abort, i.e. abort and the reason of it
 */
public class AbortionTokenService implements AbortionToken {

    /**
     * Opened by the first setReason, so getReason can block until a reason exists.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final AtomicReference<AbortionToken.State> state = new AtomicReference<>(State.DISABLED);
    private final AtomicReference<Exception> reason = new AtomicReference<>();
    private final List<AbortionToken> abortionTokenList;

    public AbortionTokenService() {
        abortionTokenList = Collections.emptyList();
    }

    public AbortionTokenService(List<AbortionToken> abortionTokenList) {
        this.abortionTokenList = abortionTokenList;
    }

    @Override
    public boolean isAborted() {
        return state.get().equals(State.ABORTED);
    }

    @Override
    public void abort() {
        // getAndSet lets only the first abort reach the children; repeat calls change nothing.
        if (state.getAndSet(State.ABORTED).equals(State.DISABLED)) {
            abortionTokenList.forEach(AbortionToken::abort);
        }
    }

    @Override
    public void abort(Exception reason) {
        // Aborting before setting the reason satisfies the state check in setReason.
        abort();
        setReason(reason);
    }

    @Override
    public Exception getReason(long timeoutInMillis) throws InterruptedException {
        checkState(isAborted(), "reason only available if aborted");
        // Gives null when no reason arrives within the timeout; a timeout of 0 only polls.
        if (latch.await(timeoutInMillis, TimeUnit.MILLISECONDS)) {
            return reason.get();
        }
        return null;
    }

    @Override
    public void setReason(Exception reason) {
        checkState(state.get().equals(State.ABORTED), "Abort token state was not aborted");
        this.reason.set(reason);
        latch.countDown();
        // Unlike abort, the reason is forwarded on every call, and a later call replaces the
        // stored one.
        abortionTokenList.forEach(abortionToken -> abortionToken.setReason(reason));
    }

}
