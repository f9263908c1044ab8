/*
 * Runs the update check as an async REST call. actionPerformed posts to the service's check
 * endpoint, registers the returned task id with the task progress controller, and routes the
 * outcome to checked or failed. checked lists any versions found in a dialog and, when there are
 * some, posts a second request that starts the update task. failed logs the message and shows an
 * error dialog. Each dialog is parented on the event source when that source is a Component.
 */
package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.UpdateCheckSuccess;
import com.jalvelio.dto.update.Updates;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.TaskOutcomeCallback;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the service to check for updates and tells the user what it found. An update that is
 * found is installed by the service, which the update dialog then shows.
 */
@org.springframework.stereotype.Component
public class UpdateAction implements ActionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateAction.class);

    private final StringResource strRes;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final AsyncRequestService asyncRequestService;
    private final RestTaskProgressEventsController taskProgressEventsController;

    @Autowired
    public UpdateAction(StringResource strRes, RestEndPoint restEndPoint, RestTemplate restTemplate,
            AsyncRequestService asyncRequestService, RestTaskProgressEventsController taskProgressEventsController) {
        this.strRes = strRes;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.asyncRequestService = asyncRequestService;
        this.taskProgressEventsController = taskProgressEventsController;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null parent makes JOptionPane fall back to its default frame.
        Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        // Three callbacks: the request itself, a task-id handler that waits for the task's
        // outcome, and a handler for a failed request.
        asyncRequestService.doRequestForObject(
                () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/updates/check", null, String.class),
                taskId -> taskProgressEventsController.register(taskId, new TaskOutcomeCallback(
                        result -> checked(parent, result), message -> failed(parent, message))),
                ex -> failed(parent, ex.getMessage()));
    }

    private void failed(Component parent, String message) {
        LOGGER.error("Update check failed: {}", message);
        JOptionPane.showMessageDialog(parent, strRes.format("ui.update.check.failed", message),
                strRes.getString("ui.update"), JOptionPane.ERROR_MESSAGE);
    }

    private void checked(Component parent, TaskResult result) {
        // Casts the task's success payload to UpdateCheckSuccess.
        Updates updates = ((UpdateCheckSuccess) result.getSuccess()).getUpdates();
        String message;
        // Null updates and an empty list both report that no update is available.
        if (updates == null || updates.getUpdates().isEmpty()) {
            message = strRes.getString("ui.update.none");
        } else {
            message = strRes.format("ui.update.available", updates.getUpdates().stream()
                    .map(Updates.Update::getVersion).collect(Collectors.joining(", ")));
            // the service downloads, verifies and installs it (POST /updates)
            asyncRequestService.doRequestForObject(
                    () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/updates", null, String.class),
                    taskId -> LOGGER.info("Update task queued: {}", taskId),
                    ex -> failed(parent, ex.getMessage()));
        }
        // Shown for both outcomes, after any install request has been handed to the async service.
        JOptionPane.showMessageDialog(parent, message, strRes.getString("ui.update"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}
