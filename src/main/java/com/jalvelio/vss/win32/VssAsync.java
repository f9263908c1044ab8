/*
 * Drives one native asynchronous VSS operation to completion and releases its COM handle on close.
 * waitAndCheck alternates 100 ms waits with status queries until the operation finishes or is
 * cancelled, or until the cancellation token fires. If the token fires while the operation is
 * still pending, it asks the operation to cancel and keeps waiting while it reports pending. Each
 * status check runs a fresh query and throws through VssErrors when the query or the operation
 * reports failure, using the message function stored by waitAndCheck.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a native asynchronous VSS operation handle.
 */
class VssAsync implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssAsync.class);

    /**
     * Waits, cancels and status queries go through this; only close calls a native method
     * directly.
     */
    final AsyncAPI async;

    /**
     * Interface-Layer for native calls.
     */
    interface AsyncAPI {
        int waitFor(int milliSeconds);

        int cancel();

        int queryStatus(Long asyncHandle, int[] pVssAsyncStatus);
    }

    static final int VSS_S_ASYNC_PENDING = 271113;
    static final int VSS_S_ASYNC_FINISHED = 271114;
    static final int VSS_S_ASYNC_CANCELLED = 271115;

    private final StringResource strRes;
    private Long handle;

    private Function<Integer, String> failureMessageFunction;

    public VssAsync(StringResource strRes, long handle) {
        this.strRes = strRes;
        this.handle = handle;
        // The anonymous API uses the constructor's handle value, not the field, so clearing the
        // field in close does not change what waitFor and cancel pass.
        this.async = new AsyncAPI() {
            @Override
            public int waitFor(int milliSeconds) {
                LOGGER.debug("Waiting for async VSS process called");
                return Wait(handle, milliSeconds);
            }

            @Override
            public int cancel() {
                LOGGER.debug("Cancel for async VSS process called");
                return Cancel(handle);
            }

            @Override
            public int queryStatus(Long handle, int[] param) {
                return QueryStatus(handle, param);
            }
        };
    }

    /**
     * Lets a caller supply its own AsyncAPI in place of the native calls; close still releases the
     * handle through the native Release.
     */
    VssAsync(StringResource strRes, long handle, AsyncAPI asyncAPI) {
        this.strRes = strRes;
        this.handle = handle;
        this.async = asyncAPI;
    }

    public void waitAndCheck(CancellationToken cancellationToken, Function<Integer, String> failureMessageFunction) {
        this.failureMessageFunction = failureMessageFunction;
        while(!cancellationToken.isCancelled()) {
            waitForOperation();

            if (isFinished() || isCancelled()) {
                return;
            }
        }

        // The loop ends here once the token is cancelled; if the operation is no longer pending,
        // there is nothing left to cancel.
        if (!cancellationToken.isCancelled() || !isPending()) {
            return;
        }

        cancel();

        // After cancel the token is no longer consulted: this loops until the operation leaves the
        // pending state, either cancelled or finished.
        while(isPending()) {
            waitForOperation();
        }

        if (isCancelled()) {
            LOGGER.debug("async VSS process cancelled");
        } else if (isFinished()) {
            LOGGER.debug("async VSS process finished");
        }
    }

    private int queryStatus(AtomicInteger hrReturned) {
        int[] param = new int[1];
        int hr = this.async.queryStatus(this.handle, param);
        hrReturned.set(param[0]);
        return hr;
    }

    private void waitForOperation() {
        // Each wait is capped at 100 ms so that the cancellation token and the status are
        // rechecked between short waits.
        int result = this.async.waitFor(100);
        if (W32Errors.FAILED(result)) {
            throw VssErrors.resolveVSS(this.strRes, this.strRes.getString("ivssasync.wait"), result);
        }
    }

    private void cancel() {
        int hr = this.async.cancel();
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(this.strRes, this.strRes.getString("ivssasync.cancel"), hr);
        }
    }

    private boolean isPending() { return operationHasStatus(VSS_S_ASYNC_PENDING); }

    private boolean isCancelled() { return operationHasStatus(VSS_S_ASYNC_CANCELLED); }

    private boolean isFinished() { return operationHasStatus(VSS_S_ASYNC_FINISHED); }

    private boolean operationHasStatus(int status) {
        AtomicInteger hrReturned = new AtomicInteger(0);
        int result = queryStatus(hrReturned);
        if (W32Errors.FAILED(result)) {
            throw VssErrors.resolveVSS(this.strRes, this.strRes.getString("ivssasync.querystatus"), result);
        }
        // The operation status is itself an HRESULT; a failed one is reported with the message
        // built by failureMessageFunction, so status checks rely on waitAndCheck having stored it
        // first.
        int hr = hrReturned.get();
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(this.strRes, this.failureMessageFunction.apply(hr), hr);
        }
        return hr == status;
    }

    private static native int Wait(long asyncHandle, int milliSeconds);
    private static native int Cancel(long asyncHandle);
    private static native int QueryStatus(long asyncHandle, int[] pVssAsyncStatus);
    private static native int Release(long comHandle);

    @Override
    public void close() {
        // Releases at most once: the finally clears the handle even if Release throws, so a second
        // close does nothing.
        if (this.handle != null) {
            try {
                int count = Release(this.handle);
                LOGGER.debug("COM handle released, remaining references {} should be zero.", count);
            } finally {
                this.handle = null;
            }
        }
    }
}
