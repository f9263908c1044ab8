/*
 * Runs an AnalysisTask whose work throws a SocketTimeoutException while its cancellation token is
 * never cancelled. It checks that execute() reports this as an error whose exit code is 22.
 */
package com.jalvelio.service.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.service.tasks.TaskNoLogConfigurationFactory;

import java.net.SocketTimeoutException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AnalysisTaskTest {

    @Test
    void readTimeoutWithoutCancelIsReportedAsFailure() {
        // The messenger factory and the key supplier return fixed values, so only the thrown
        // exception shapes the result.
        AnalysisTask task = new AnalysisTask(StringResource.UNUSED, AnalysisTaskInvocationType.MANUAL,
                new CancellationToken(),
                (type, start, status, issues, key) -> new AnalysisTaskMessenger(Collections.emptyList()),
                () -> "key", new TaskNoLogConfigurationFactory().create(),
                issueHandler -> {
                    // The work throws at once without touching its issue handler, so the timeout
                    // is the only failure the task sees.
                    throw new SocketTimeoutException("Read timed out");
                },
                null);

        TaskResult result = task.execute();

        assertEquals(22, result.getError().getExitCode());
    }
}
