/*
 * Drives the restore set-up dialog, and every public entry point must run on the event dispatch
 * thread. start records the backup and selection, loads the saved option defaults once per
 * controller, runs a mount check whose results are only logged, and shows the view. restore reads
 * the options from the view and queues the task on a background SwingWorker. It also saves those
 * options as new defaults through the async request service. When the queue worker finishes,
 * completed either closes the view and posts a RestoreStartedEvent with the task id, or shows an
 * error. backupInfo and selectionModel are shared fields, so start has to run before restore or
 * the mount check reads them.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.MountCheck;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.sql.Date;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Presentation logic for restore set-up view.
 *
 * Must not be called from any thread than event dispatch thread. Controller safely executes long operations in background thread. When a task gets
 * submitted to task engine this controller's view closes.
 *
 */
public class RestoreSetupController
{
    private static final Logger log = LoggerFactory.getLogger(RestoreSetupController.class);

    private final RestoreSetupView view;
    private final RestoreSetupModel model;
    private final EventBus eventBus;
    private final AsyncRequestService requestService;

    /**
     * Holds the queue worker so that completed can read its task id with get; it is cleared in the
     * finally block.
     */
    private QueueRestoreTaskWorker worker;

    /**
     * Set by start, then read by restore and by the mount check worker on its background thread.
     */
    private BackupInfo backupInfo;
    private BasicSelectionModel selectionModel;
    /**
     * Set after the first start, so a later start on the same controller keeps the options the
     * user last chose instead of reloading the saved ones.
     */
    private boolean defaultsQueried;

    public RestoreSetupController(RestoreSetupView view, RestoreSetupModel model, EventBus eventBus, AsyncRequestService requestService)
    {
        this.view = view;
        this.model = model;
        this.eventBus = eventBus;
        this.requestService = requestService;
    }

    /**
     * Initiates restore.
     */
    public void start(BackupInfo backupInfo, BasicSelectionModel selectionModel)
    {
        // Throws IllegalStateException when called off the event dispatch thread.
        checkExecutionState();
        Preconditions.checkNotNull(backupInfo, "backupInfo");

        log.info("Restore of {} backup {}-{} started", backupInfo.getType(), backupInfo.getPath(), Date.from(backupInfo.getDate()));

        this.backupInfo = backupInfo;
        this.selectionModel = selectionModel;

        // Sets the button from what the view holds now, before any defaults arrive. For example,
        // with original location unchecked and an empty path, the button is disabled.
        updateRestoreEnabledState();
        if (!defaultsQueried)
        {   // defaults are loaded only once per controller
            // The saved settings are read in the background; loadDefaultsCompleted fills the view
            // later, which can be after the dialog is already showing.
            new LoadDefaultSettingsWorker().execute();
            defaultsQueried = true;
        }

        new RestoreMountCheckWorker().execute();
        // The dialog is modal, so this call blocks until the dialog is hidden. Swing keeps
        // dispatching events meanwhile, so the workers' done methods still run on this thread.
        view.display();
    }

    /**
     * Cancels pending restore tasks.
     */
    public void cancel()
    {
        checkExecutionState();

        log.info("Restore setup cancelled.");
        // Escape and the window close button both reach this method through the dialog; closing
        // the view is the only action taken.
        view.close();
    }

    /**
     * Queues a restore task.
     */
    public void restore()
    {
        checkExecutionState();

        // All view values are read here on the event dispatch thread, so the background worker
        // never touches Swing components.
        boolean overwrite = view.isOverwriteEnabled();
        boolean restoreExtra = view.isRestoreExtraEnabled();
        boolean restoreEmpty = view.isRestoreEmptyEnabled();
        boolean verify = view.isVerifyEnabled();

        // If the original location is selected, anything in the "new location" box is ignored.
        // So no validation needed unless the original location check box is unchecked.

        boolean originalLocation = view.isOriginalTargetSelected();
        String restorePath = view.getRestorePath();
        // Uses the same rule as updateRestoreEnabledState: original unchecked with path "" throws
        // IllegalStateException. A blank path is allowed when original location is selected.
        Preconditions.checkState(originalLocation || !Strings.isNullOrEmpty(restorePath), "restore path must not be empty");

        log.info("Queuing {} restore task.", backupInfo.getType().value());
        // The worker copies every value now, so edits made in the view after this call do not
        // change the request.
        worker = new QueueRestoreTaskWorker(backupInfo, selectionModel, restorePath, overwrite, restoreExtra, restoreEmpty, verify,
                originalLocation);
        worker.execute();

        // Update default settings in the background of the restore request being processed
        RestoreSetupDefaults defaults = new RestoreSetupDefaults(overwrite, restoreExtra, restoreEmpty, verify, originalLocation, restorePath);
        // The defaults are saved whether or not queuing succeeds, and the empty callback discards
        // the outcome.
        requestService.doCommand(() -> model.setDefaults(defaults), (success) -> {
        });
    }

    /**
     * Called by the dialog whenever the original-location choice changes.
     */
    void restoreTargetChanged()
    {
        updateRestoreEnabledState();
    }

    private void updateRestoreEnabledState()
    {
        // The button is enabled when original location is selected or the path is non-empty, e.g.
        // original unchecked with path "/tmp/r" enables it.
        view.setRestoreEnabled(view.isOriginalTargetSelected() || !Strings.isNullOrEmpty(view.getRestorePath()));
    }

    /**
     * Reached when the queue worker was cancelled or its get was interrupted.
     */
    private void cancelled()
    {
        // cancelled by user
        log.info("Queuing restore task cancelled.");
        view.close();
    }

    private void restoreStarted(String taskId)
    {
        eventBus.post(new RestoreStartedEvent(taskId));
    }

    private void completed()
    {
        // restore command requested, fire event
        try
        {
            // get does not block here because done runs only after doInBackground has finished. A
            // failure in the background surfaces as ExecutionException.
            String taskId = worker.get();
            log.info("Started restore task with task id: " + taskId);
            view.close();

            // To prevent event bus message from firing before the dialog has closed
            SwingUtilities.invokeLater(() -> restoreStarted(taskId));
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is handled like a user cancel: the view just closes.
            cancelled();
        }
        catch (ExecutionException ex)
        {
            log.error("Restore task failed", ex);
            Throwable cause = ex.getCause();
            // The model turns a 400 response into a ValidationException, so that case goes to the
            // else branch with the server's error text. Other client errors arrive here.
            if (cause instanceof HttpClientErrorException)
            {
                HttpClientErrorException e = (HttpClientErrorException) cause;
                String responseBodyAsString = e.getResponseBodyAsString();
                // The response body is preferred when the service sent one; otherwise the
                // exception's own message is shown.
                if (!Strings.isNullOrEmpty(responseBodyAsString))
                    view.error(responseBodyAsString); // error text sent by the service
                else
                    view.error(e.getMessage()); // just an error
            }
            else
                view.error(cause.getMessage());
        }
        finally
        {
            // Clearing in finally drops the worker on every outcome.
            worker = null;
        }
    }

    private void loadDefaultsCompleted(RestoreSetupDefaults settings)
    {
        view.setOverwriteEnabled(settings.isOverwrite());
        view.setRestoreExtraEnabled(settings.isRestoreExtra());
        view.setRestoreEmptyEnabled(settings.isRestoreEmpty());
        view.setVerifyEnabled(settings.isVerify());
        view.setOriginalTargetSelected(settings.isOriginalLocation());
        // A path typed before the defaults arrived is kept; the saved path fills the field only
        // when it is still empty.
        if (Strings.isNullOrEmpty(view.getRestorePath()))
        {
            // only fill in the cached path when no path has been entered yet
            view.setRestorePath(settings.getDefaultPath());
        }
    }

    /**
     * Reads the controller's backupInfo and selectionModel fields when it runs, not when it is
     * created.
     */
    private class RestoreMountCheckWorker extends SwingWorker<RestoreCheckResult, Object>
    {
        @Override
        protected RestoreCheckResult doInBackground() throws Exception
        {
            return model.mountCheck(backupInfo, selectionModel);
        }

        @Override
        protected void done()
        {
            if (isCancelled())
                return; // cancelled, ignore

            try
            {
                RestoreCheckResult results = get();
                for (MountCheck result : results.getMounts())
                {
                    // An empty issue list logs "validated"; otherwise only the level of the first
                    // issue is logged, e.g. issues [WARNING, ERROR] log the WARNING value.
                    String value = result.getIssues().size() == 0 ? "validated" : result.getIssues().get(0).getLevel().value();
                    log.info("Check result for {}: {}", result.getMountPoint(), value);
                }
            }
            catch (Exception e)
            {
                // A failed check is only logged, so the dialog stays usable.
                log.error("Failed to perform restore mount check", e);
            }
        }
    }

    /**
     * Captures the request values at construction; its result is the task id returned by the
     * model.
     */
    private class QueueRestoreTaskWorker extends SwingWorker<String, Object>
    {
        private final BackupInfo backupInfo;
        private final BasicSelectionModel selectionModel;
        private final String restorePath;
        private final boolean overwrite;
        private final boolean restoreExtra;
        private final boolean restoreEmpty;
        private final boolean verify;
        private final boolean originalLocation;

        QueueRestoreTaskWorker(BackupInfo backupInfo, BasicSelectionModel selectionModel, String restorePath, boolean overwrite, boolean restoreExtra,
                boolean restoreEmpty, boolean verify, boolean originalLocation)
        {
            Preconditions.checkNotNull(backupInfo, "backupInfo");

            this.backupInfo = backupInfo;
            this.selectionModel = selectionModel;
            this.restorePath = restorePath;
            this.restoreExtra = restoreExtra;
            this.restoreEmpty = restoreEmpty;
            this.overwrite = overwrite;
            this.verify = verify;
            this.originalLocation = originalLocation;
        }

        @Override
        protected String doInBackground() throws Exception
        {
            // If the worker was cancelled before it started, it returns null without sending
            // anything.
            if (isCancelled())
                return null;

            try
            {
                return model.restore(backupInfo, selectionModel, restorePath, overwrite, restoreExtra, restoreEmpty, verify, originalLocation);
            }
            catch (Throwable throwable)
            {
                // Logs at debug level and rethrows, so get in completed throws ExecutionException
                // wrapping this throwable.
                log.debug("Failed to send restore command", throwable);
                throw throwable;
            }
        }

        @Override
        protected void done()
        {
            // done runs on the event dispatch thread, so cancelled and completed may safely update
            // the view.
            if (isCancelled())
                cancelled();
            else
                completed();
        }
    }

    private class LoadDefaultSettingsWorker extends SwingWorker<RestoreSetupDefaults, Object>
    {
        @Override
        protected RestoreSetupDefaults doInBackground() throws Exception
        {
            return model.getDefaults();
        }

        @Override
        protected void done()
        {
            try
            {
                // If loading fails, the view controls keep their initial values and the failure is
                // logged only at debug level.
                loadDefaultsCompleted(get());
            }
            catch (Exception e)
            {
                // Ignore, leave as default of the control
                log.debug("Failed to load default restore setup settings", e);
            }
        }
    }

    private void checkExecutionState()
    {
        // The model checks the opposite condition, so model calls must always go through a worker
        // or the request service.
        Preconditions.checkState(SwingUtilities.isEventDispatchThread(), "Restore setup controller must be called from event dispatch thread.");
    }
}
