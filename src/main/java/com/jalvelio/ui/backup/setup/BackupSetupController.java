/*
 * Lets the UI start a backup without waiting on the service. queueBackup runs on the event
 * dispatch thread and gives the blocking model call to AsyncRequestService. On success the
 * returned task id goes to BackupSetupEventCallback. On failure the error is logged and shown in
 * an error dialog.
 */
package com.jalvelio.ui.backup.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Queues a backup of the current selection off the UI thread and hands the new task to the
 * progress display. A refused request is shown to the user.
 */
@Component
public class BackupSetupController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSetupController.class);

    private final BackupSetupModel model;
    private final BackupSetupEventCallback callback;
    private final AsyncRequestService asyncRequestService;
    private final UiPreconditions uiPreconditions;
    private final StringResource strRes;

    @Autowired
    public BackupSetupController(BackupSetupModel model, BackupSetupEventCallback callback,
            AsyncRequestService asyncRequestService, UiPreconditions uiPreconditions, StringResource strRes) {
        this.model = model;
        this.callback = callback;
        this.asyncRequestService = asyncRequestService;
        this.uiPreconditions = uiPreconditions;
        this.strRes = strRes;
    }

    public void queueBackup() {
        // Calling from any other thread fails at once with IllegalStateException through Guava's
        // checkState, before any request is made.
        uiPreconditions.checkUiThread();
        // model::queueBackup is the work that produces the task id. callback::activate receives
        // that id, and the lambda receives any exception instead.
        asyncRequestService.doRequestForObject(model::queueBackup, callback::activate, ex -> {
            LOGGER.error("Could not queue backup", ex);
            // The dialog is parented on whichever window is active at that moment. If none is
            // active, JOptionPane falls back to its default frame.
            JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    ex.getMessage(), strRes.getString("ui.backup.error"), JOptionPane.ERROR_MESSAGE);
        });
    }
}
