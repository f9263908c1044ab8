/*
 * Coordinates every attached log deletion page with a single deletion task. It serves as the
 * task's progress view and builds its own LogDeletionProgressController from the factory. Each
 * page gets a Controller handle from attach. While a deletion runs, every page's control is
 * disabled. Completion, cancellation and each kind of failure re-enable all pages, clear the state
 * and call done on the progress controller. Only the page that started the deletion is shown error
 * messages.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.LogDeletionSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
class LogDeletionProgressPageController
        implements LogDeletionProgressView, LogDeletionProgressPage.ControllerAttacher {

    private final StringResource stringResource;
    private final LogDeletionProgressController logDeletionProgressController;

    private List<LogDeletionProgressPage> observingPages = new ArrayList<>(1);
    /**
     * Page that started the current deletion; null when none is running or when that page has
     * detached.
     */
    LogDeletionProgressPage controllingPage = null;
    /**
     * Also set when started arrives with no controlling page, so such a task still blocks new
     * deletions.
     */
    private boolean taskInProgress = false;

    LogDeletionProgressPageController(StringResource stringResource,
                                      LogDeletionProgressControllerFactory logDeletionProgressControllerFactory
    ) {
        this.stringResource = stringResource;
        logDeletionProgressController =
                logDeletionProgressControllerFactory.create(this);
    }

    @Override
    public void started() {
        // The controlling page was already disabled when it started the deletion.
        observingPages.stream()
                .filter(page -> page != controllingPage)
                .forEach(LogDeletionProgressPage::disableLogDeletionControl);

        if (controllingPage == null) {
            taskInProgress = true;
        }
    }

    @Override
    public void progress(LogDeletionProgress progress) {
    }

    @Override
    public void completed(LogDeletionSuccess success) {
        completeControl();
    }

    @Override
    public void cancelled() {
        handleError(stringResource.getString("ui.log.deletion.task.cancelled"));
    }

    @Override
    public void failed(TaskErrorResult failure) {
        handleError(failure.getMessage());
    }

    @Override
    public void responseFailed(String message) {
        handleError(message);
    }

    @Override
    public void missing() {
        handleError(stringResource.getString("ui.log.deletion.task.removed"));
    }

    private void handleError(String errorMessage) {
        // If the starting page has detached, nobody shows the message, but all controls are still
        // re-enabled.
        if (controllingPage != null) {
            controllingPage.onLogDeletionError(errorMessage);
        }
        completeControl();
    }

    private void completeControl() {
        observingPages.forEach(LogDeletionProgressPage::enableLogDeletionControl);
        controllingPage = null;
        taskInProgress = false;
        logDeletionProgressController.done();
    }

    private boolean deletionInProgress() {
        return controllingPage != null || taskInProgress;
    }

    @Override
    public LogDeletionProgressPage.Controller attach(LogDeletionProgressPage page) {
        // A page attaching mid-deletion starts disabled and is re-enabled with the others on
        // completion.
        if (deletionInProgress()) {
            page.disableLogDeletionControl();
        }

        observingPages.add(page);
        return new LogDeletionProgressPage.Controller() {
            @Override
            public void deleteOlderThan(int daysToKeep) {
                // Throws even when the running deletion was not started from any page.
                if (deletionInProgress()) {
                    throw new IllegalStateException("Attempt to perform Log Deletion while in progress");
                }

                page.disableLogDeletionControl();
                controllingPage = page;
                taskInProgress = true;
                logDeletionProgressController.deleteOlderThan(daysToKeep);
            }

            @Override
            public void detach() {
                observingPages.remove(page);
                // taskInProgress stays true, so a deletion started by a detached page still blocks
                // new ones until the task ends.
                if (page == controllingPage) {
                    controllingPage = null;
                }
            }
        };
    }
}
