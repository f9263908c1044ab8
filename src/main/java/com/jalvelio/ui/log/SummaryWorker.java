/*
 * Runs a server-side log summary task from a Swing background thread and reports the outcome to an
 * Observer. doInBackground queues the task through LogFileService and polls its status every 300
 * ms. It publishes ACTIVE progress and fetches the result once the status is COMPLETED. Cancelling
 * the worker makes the next pass either end at once or send one cancel request and keep polling.
 * process and done run on the Swing event thread; done turns every way the loop can end into an
 * observer callback.
 */
package com.jalvelio.ui.log;

import com.jalvelio.common.ExceptionUtils;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.tasks.SummaryProgress;
import com.jalvelio.dto.tasks.SummarySuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;

class SummaryWorker extends SwingWorker<SummarySuccess, SummaryProgress> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SummaryWorker.class);
    /**
     * No-op observer used until setObserver is called and in place of null, so process and done
     * never need a null check.
     */
    private static final Observer EMPTY = new Observer() {
        @Override
        public void onProgress(SummaryProgress progress) {
        }

        @Override
        public void onSuccess(SummarySuccess success) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onFailed(SummaryTaskException exception) {
        }
    };

    private final Log log;
    private final LogFileService service;
    private Observer observer;
    /**
     * Stays null until queueSummaryTask returns a non-null id; while null, each pass retries
     * queuing and skips status polling.
     */
    private String taskId; // can be null
    /**
     * Set only after a cancel request succeeds, so a failed request is retried on the next pass
     * but a sent one is never repeated.
     */
    private boolean cancelSent;

    SummaryWorker(Log log, LogFileService service) {
        this.log = log;
        this.service = service;
        observer = EMPTY;
    }

    void setObserver(Observer observer) {
        this.observer = Optional.ofNullable(observer).orElse(EMPTY);
    }

    @Override
    protected SummarySuccess doInBackground() throws SummaryTaskException {

        LOGGER.info("Starting summary task for '{}'", log.getId());
        // Only a COMPLETED status or a thrown exception leaves this loop.
        while (true) {
            // cancelTask ends the worker if nothing is queued yet; otherwise polling continues
            // until the server finishes the cancelled task.
            if (isCancelled()) {
                cancelTask();
            }

            if (taskId == null) {
                startTask();
            }

            // SwingWorker.cancel(true) interrupts this sleep, which is treated as cancellation.
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                throw new SummaryTaskCancelledException();
            }

            Optional<TaskStatus> statusOptional = getOptionalTaskStatus();
            // Empty when nothing is queued yet or the status request failed; both cases just retry
            // on the next pass.
            if (!statusOptional.isPresent()) {
                continue;
            }

            TaskStatus status = statusOptional.get();
            switch (status.getType()) {
                case ACTIVE:
                    onTaskProgress(status);
                    break;
                case COMPLETED:
                    return onTaskCompleted();
                default:
                    break;
            }
        }
    }

    @Override
    protected void process(List<SummaryProgress> chunks) {
        // SwingWorker may merge several publish calls into one list, so every chunk is forwarded
        // in order.
        for (SummaryProgress chunk : chunks) {
            observer.onProgress(chunk);
        }
    }

    @Override
    protected void done() {
        // get rethrows how doInBackground ended: CancellationException if the worker was
        // cancelled, or ExecutionException wrapping what it threw.
        try {
            observer.onSuccess(get());
        } catch (InterruptedException | CancellationException e) {
            observer.onCancelled();
        } catch (ExecutionException e) {
            // A cancelled-task exception, from an interrupted sleep or exit code 21, is reported
            // as cancellation rather than failure.
            if (ExceptionUtils.isCausedBy(e, SummaryTaskCancelledException.class)) {
                observer.onCancelled();
            } else {
                // A SummaryTaskException found among the causes is passed on; any other cause,
                // such as a ClassCastException from an unexpected status value, is wrapped.
                Optional<SummaryTaskException> cause = ExceptionUtils.getCausalException(e, SummaryTaskException.class);
                if (cause.isPresent()) {
                    observer.onFailed(cause.get());
                } else {
                    observer.onFailed(new SummaryTaskFailedException("Could not create log summary", e.getCause()));
                }
            }
        }
    }

    private void onTaskProgress(TaskStatus status) {
        // An ACTIVE status value must be a SummaryProgress; any other type throws
        // ClassCastException and fails the worker.
        SummaryProgress progress = (SummaryProgress) status.getValue();
        publish(progress);
    }

    private SummarySuccess onTaskCompleted() throws SummaryTaskException {
        TaskResult result = getTaskResult();
        TaskErrorResult error = result.getError();
        if (error != null) {
            // exit code 21 signals a cancelled task
            if (error.getExitCode() == 21) {
                throw new SummaryTaskCancelledException();
            }

            LOGGER.info("Summary task failed ({})", taskId);
            throw new SummaryTaskFailedException(error.getMessage());
        }

        LOGGER.info("Summary task succeeded ({})", taskId);
        return (SummarySuccess) result.getSuccess();
    }

    private void startTask() throws SummaryTaskQueueFailedException {
        Preconditions.checkState(taskId == null, "task started");

        try {
            // A null id leaves taskId null, so the next pass queues again.
            taskId = service.queueSummaryTask(log);
            if (taskId != null) {
                LOGGER.info("Summary task queued ({})", taskId);
            }
        } catch (RestClientException ex) {
            throw new SummaryTaskQueueFailedException(ex);
        }
    }

    private Optional<TaskStatus> getOptionalTaskStatus() {
        try {
            if (taskId == null) {
                return Optional.empty();
            } else {
                LOGGER.debug("Requesting summary task status ({})", taskId);
                return Optional.of(service.getTaskStatus(taskId));
            }
        } catch (RestClientException ex) {
            LOGGER.warn("Could not get task status", ex);
            return Optional.empty();
        }
    }

    private TaskResult getTaskResult() throws SummaryTaskQueryResultFailedException {
        Preconditions.checkState(taskId != null, "task not started");

        try {
            LOGGER.info("Requesting summary task result ({})", taskId);
            return service.getTaskResult(taskId);
        } catch (RestClientException ex) {
            // Unlike status polling, a failed result request ends the worker.
            throw new SummaryTaskQueryResultFailedException(ex);
        }
    }

    private void cancelTask() throws SummaryTaskCancelledException {
        if (taskId == null) {
            LOGGER.info("Summary task for '{}' cancelled", log.getId());
            throw new SummaryTaskCancelledException();
        }

        if (cancelSent) {
            return;
        }

        try {
            LOGGER.info("Summary task cancellation requested ({})", taskId);
            service.cancelTask(taskId);
            cancelSent = true;
        } catch (RestClientException ex) {
            LOGGER.error("Could not cancel summary task", ex);
        }
    }

    /**
     * Base type passed to Observer.onFailed; the subclasses mark where the worker stopped.
     */
    static class SummaryTaskException extends Exception {

        SummaryTaskException() {
        }

        SummaryTaskException(String message) {
            super(message);
        }

        SummaryTaskException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static class SummaryTaskQueueFailedException extends SummaryTaskException {

        SummaryTaskQueueFailedException(Throwable cause) {
            super("Could not queue summary task", cause);
        }
    }

    private static class SummaryTaskQueryResultFailedException extends SummaryTaskException {

        SummaryTaskQueryResultFailedException(RestClientException ex) {
            super("Could not get summary task result", ex);
        }
    }

    private static class SummaryTaskFailedException extends SummaryTaskException {

        SummaryTaskFailedException(String message) {
            super(message);
        }

        SummaryTaskFailedException(String message, Throwable ex) {
            super(message, ex);
        }
    }

    private static class SummaryTaskCancelledException extends SummaryTaskException {
    }

    /**
     * Gets progress through process, then one final call from done: onSuccess, onCancelled or
     * onFailed.
     */
    interface Observer {

        void onProgress(SummaryProgress progress);

        void onSuccess(SummarySuccess success);

        void onCancelled();

        void onFailed(SummaryTaskException exception);
    }
}
