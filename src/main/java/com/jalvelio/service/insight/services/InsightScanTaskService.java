/*
 * Keeps at most one scan task at a time for the application. runTask submits the runnable to a
 * single-thread executor created on first use and stores its results supplier and cancellation
 * token. getResults calls that supplier only while the task is running. stop cancels through the
 * token and interrupts the task, and destroy shuts the executor down.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.dto.insight.InsightScanTaskResult;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import jakarta.annotation.PreDestroy;

import org.springframework.stereotype.Service;

@Service
public class InsightScanTaskService {

    private ExecutorService executorService;
    private Future<?> task;
    private Supplier<InsightScanTaskResult> resultsCallback;
    private CancellationToken cancellationToken;

    /**
     * Running means submitted and its Future not yet done; a cancelled or finished task counts as
     * not running.
     */
    public boolean taskRunning() {
        return task != null && !task.isDone();
    }

    public void runTask(
            final Runnable taskRunner,
            final Supplier<InsightScanTaskResult> resultsCallback,
            final CancellationToken cancellationToken
    ) {
        // Refusing a second task keeps task, resultsCallback and cancellationToken tied to the one
        // running scan.
        if (taskRunning()) {
            throw new IllegalStateException("Cannot queue scan task if one is currently running");
        }

        if (executorService == null) {
            this.executorService = Executors.newSingleThreadExecutor();
        }

        this.task = executorService.submit(taskRunner);
        this.resultsCallback = resultsCallback;
        this.cancellationToken = cancellationToken;
    }

    public Optional<InsightScanTaskResult> getResults() {
        if (taskRunning() && resultsCallback != null) {
            return Optional.of(resultsCallback.get());
        }
        return Optional.empty();
    }

    public void stop() {
        if (taskRunning()) {
            cancellationToken.cancel(CancellationSource.USER);
            task.cancel(true); // trigger task runner to stop gracefully
            resultsCallback = null; // null references to enable memory gc and prevent calls to last scan results
        }
    }

    @PreDestroy
    public void destroy() {
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }
}
