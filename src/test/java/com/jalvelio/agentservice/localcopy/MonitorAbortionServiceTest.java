/*
 * Checks that aborting the local copy's token with an exception marks the token aborted and keeps
 * that exception as its reason.
 */
package com.jalvelio.agentservice.localcopy;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.AbortionTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;

import java.io.IOException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The local copy's abortion token, as the disk outputs abort it when a copy channel fails. */
class MonitorAbortionServiceTest {

    @Test
    void abortWithAnExceptionMakesItTheReason() throws Exception {
        MonitorAbortionService token = new MonitorAbortionService(new AbortionTokenService(), IssueHandler.empty(),
                "localcopy.failed", Optional.empty(), StringResource.UNUSED);
        IOException failure = new IOException("disk full");

        token.abort(failure);

        assertTrue(token.isAborted());
        // assertSame requires the very instance passed to abort, not just an equal one.
        assertSame(failure, token.getReason(0L));
    }
}
