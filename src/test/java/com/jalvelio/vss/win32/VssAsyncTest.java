/*
 * Gives VssAsync a fake AsyncAPI whose waitFor and cancel return at once and whose status query
 * always reports VSS_S_ASYNC_CANCELLED, so only that status can end waitAndCheck.
 * assertTimeoutPreemptively aborts the wait after five seconds, which makes a wait that never ends
 * fail the test instead of hanging it.
 */
package com.jalvelio.vss.win32;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import org.junit.jupiter.api.Test;

/** Waiting for a VSS operation that the system cancels on its own. */
class VssAsyncTest {

    @Test
    void waitEndsWhenTheOperationIsCancelled() {
        VssAsync.AsyncAPI cancelledOperation = new VssAsync.AsyncAPI() {
            @Override
            public int waitFor(int milliSeconds) {
                return 0;
            }

            @Override
            public int cancel() {
                return 0;
            }

            @Override
            public int queryStatus(Long asyncHandle, int[] pVssAsyncStatus) {
                // The status goes back through the first slot of the caller's array; the return
                // value 0 is the result of the query call itself.
                pVssAsyncStatus[0] = VssAsync.VSS_S_ASYNC_CANCELLED;
                return 0;
            }
        };
        VssAsync async = new VssAsync(StringResource.UNUSED, 1L, cancelledOperation);
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> async.waitAndCheck(new CancellationToken(), hr -> "failed"));
    }
}
