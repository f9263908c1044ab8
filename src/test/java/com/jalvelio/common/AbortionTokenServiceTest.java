/*
 * Checks that the exception given to abort, or to fail on the failure-token view, is the same
 * instance that getReason later returns. This holds for the token and for a child token passed to
 * its constructor.
 */
package com.jalvelio.common;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbortionTokenServiceTest {

    @Test
    void abortWithAReasonGivesTheReasonToTheTokenAndItsChildren() throws Exception {
        AbortionTokenService child = new AbortionTokenService();
        AbortionTokenService token = new AbortionTokenService(List.of(child));
        IOException failure = new IOException("disk full");

        // assertSame below compares identity, so the very exception passed here must come back,
        // not a wrapper or a copy.
        token.abort(failure);

        assertSame(failure, token.getReason(0L));
        assertSame(failure, child.getReason(0L));
    }

    @Test
    void failingItAsAFailureTokenMakesTheFailureTheReason() throws Exception {
        AbortionTokenService token = new AbortionTokenService();
        IOException failure = new IOException("disk full");

        token.asFailureToken().fail(failure);

        assertSame(failure, token.getReason(0L));
    }
}
