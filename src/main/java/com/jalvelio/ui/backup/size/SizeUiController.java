/*
 * Drives one size calculation at a time. start creates a background worker that starts a server
 * task, polls its status every half second and publishes each status. cancelTask only raises a
 * flag shared with the worker, which sends the server cancel on its next pass. Published statuses
 * reach the view on the UI thread as queued or progress updates. When the worker ends, the
 * controller reports cancelled, totals or an error to the view, then clears the worker so start
 * may run again.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.SizeCalcMountSuccess;
import com.jalvelio.dto.tasks.SizeCalcProgress;
import com.jalvelio.dto.tasks.SizeCalcSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller for {@link SizeUiService}
 * <p>
 * Running on the UI-thread, hosts {@link SwingWorker} pulling status from server
 *
 */
@Component
class SizeUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeUiController.class);

    private final SizeUiView view;

    private final SizeUiService model;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Non-null from start until done has run; start refuses to run while a worker exists.
     */
    private SizeWorker worker = null;

    @Autowired
    SizeUiController(SizeUiView view, SizeUiService model) {
        this.view = view;
        this.model = model;
        // The view receives a back reference so that opening the dialog can call start and its
        // Cancel and close actions can call cancelTask.
        this.view.setController(this);
    }

    public void start() {
        Preconditions.checkState(worker == null, "worker must be null");
        // Cleared before each run so that a cancel left over from the previous run does not stop
        // the new one at once.
        cancelled.set(false);
        worker = new SizeWorker(this, model, cancelled);
        worker.execute();
    }

    /**
     * Only sets the flag; the worker thread sends the server cancel on its next loop pass, so the
     * cancel can take up to one poll interval to go out.
     */
    void cancelTask() {
        cancelled.set(true);
    }

    /**
     * Processing task status worker.
     * <p>
     * Requests progress/start/cancel status from server.
     * <p>
     * Notifies progress to {@link SizeUiController} via {@code publish} on {@link TaskStatus}
     */
    private static class SizeWorker extends SwingWorker<TaskResult, TaskStatus> {
        private final SizeUiController controller;
        private final SizeUiService model;
        private final AtomicBoolean cancelled;

        private SizeWorker(SizeUiController controller, SizeUiService model, AtomicBoolean cancelled) {
            this.controller = controller;
            this.model = model;
            this.cancelled = cancelled;
        }

        private static final int PROGRESS_SLEEP_MS = 500;

        @Override
        protected TaskResult doInBackground() throws Exception {
            String taskId = model.start();
            // Ensures the server cancel is sent once, even though the flag stays set on every
            // later pass.
            boolean cancelSubmitted = false;
            while (true) {
                if (!cancelSubmitted && cancelled.get()) {
                    model.cancel(taskId);
                    cancelSubmitted = true;
                }
                TaskStatus status = model.getStatus(taskId);
                publish(status);
                // A cancelled task keeps polling until the server reports COMPLETED, then yields
                // null instead of fetching a result.
                if (status.getType() == TaskStatusType.COMPLETED) {
                    if (cancelSubmitted) {
                        return null;
                    }
                    return model.getResult(taskId);
                }
                // Waits 500 ms between polls until the task completes.
                Thread.sleep(PROGRESS_SLEEP_MS);
            }
        }

        @Override
        protected void process(List<TaskStatus> chunks) {
            // Statuses arriving together are coalesced and only the newest one counts; once a
            // cancel is requested none are shown, so the stopped text is not overwritten.
            if (chunks.isEmpty() || cancelled.get()) {
                return;
            }
            TaskStatus status = Iterables.getLast(chunks);

            // Any other status type, including COMPLETED, updates nothing here; done handles
            // completion.
            switch (status.getType()) {
                case QUEUED:
                    controller.queued();
                    break;
                case ACTIVE:
                    // An ACTIVE status carries size progress, so the raw TaskStatus is cast to
                    // read its value.
                    controller.processing(((TaskStatus<SizeCalcProgress>) status).getValue());
                    break;
            }
        }

        @Override
        protected void done() {
            controller.done();
        }
    }

    private void queued() {
        view.queued();
    }

    /**
     * Runs on the UI thread after doInBackground ends; worker is cleared in finally, so start can
     * run again even if the view throws.
     */
    private void done() {
        try {
            if (cancelled.get()) {
                cancelled();
            } else {
                completed();
            }
        } finally {
            worker = null;
        }
    }

    private void cancelled() {
        view.cancelled();
    }

    private void completed() {
        try {
            // get task worker result
            TaskResult result = worker.get();
            Preconditions.checkNotNull(result, "result");
            // if there is a success result...
            Optional<TaskSuccessResult> taskSuccessResult = Optional.ofNullable(result.getSuccess());
            Optional<TaskErrorResult> taskErrorResult = Optional.ofNullable(result.getError());

            if (taskSuccessResult.isPresent() && taskSuccessResult.get() instanceof SizeCalcSuccess) {
                // ... sum up the totals of all mounts
                SizeCalcSuccess size = (SizeCalcSuccess) taskSuccessResult.get();

                // Totals are summed over all mounts, and links are shown as files: a mount with 10
                // items and 2 links reports 12 files.
                long totalSize = 0L;
                long itemCount = 0L;
                long nodeCount = 0L;
                long linkCount = 0L;
                for (SizeCalcMountSuccess m : size.getMounts()) {
                    totalSize += m.getTotalSize();
                    itemCount += m.getItemCount();
                    nodeCount += m.getNodeCount();
                    linkCount += m.getLinkCount();
                }

                //  ... and update view with the result
                view.done(size.getDuration(),
                        totalSize,
                        itemCount + linkCount,
                        nodeCount,
                        size.getSelectionModel(),
                        size.getLargestItems());
            } else {
                // A result with neither a size success nor an error throws IllegalStateException,
                // which this method does not catch.
                TaskErrorResult errorResult = taskErrorResult.orElseThrow(
                        () -> new IllegalStateException("error result expected"));
                view.error(errorResult.getMessage());
            }
        } catch (InterruptedException ex) {
            // An interrupt while getting the result is shown as a cancellation.
            cancelled();
        } catch (ExecutionException ex) {
            LOGGER.error("Size calculation error", ex);
            // ExecutionException wraps whatever doInBackground threw, such as a failed REST call,
            // so the message of its cause is shown.
            view.error(ex.getCause().getMessage());
        }
    }

    private void processing(SizeCalcProgress progress) {
        view.processing(progress.getMounts());
    }
}
