/*
 * Queues a report as of the current instant, with the flag set to true, by posting to
 * /report/selection off the UI thread. The service replies with a task id, and the progress
 * controller watches that task. When the task succeeds, an information dialog appears; when it
 * fails, its message is wrapped in an IllegalStateException and passed to showError.
 */
package com.jalvelio.ui.selection.report.generator;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.report.ReportModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ServiceRequestAction;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.progress.TaskOutcomeCallback;
import com.jalvelio.ui.rest.RestEndPoint;
import java.awt.Window;
import java.time.Instant;
import javax.swing.JOptionPane;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Queues the report of the current selection (POST /report/selection): a live report as of now,
 * and tells the user when the service has written it.
 */
@Component
public class GenerateReportAction extends ServiceRequestAction {
    private final StringResource strRes;
    private final RestTaskProgressEventsController taskProgressEventsController;

    public GenerateReportAction(StringResource strRes, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
                                RestEndPoint restEndPoint, RestTaskProgressEventsController taskProgressEventsController) {
        // This key is the action's text key, and it also titles the success dialog.
        super("ui.menu.file.report", strRes, asyncRequestService, restTemplate, restEndPoint);
        this.strRes = strRes;
        this.taskProgressEventsController = taskProgressEventsController;
    }

    @Override
    protected void perform(Window window) {
        // There are three callbacks: the request runs in the background, the returned task id
        // registers the outcome callbacks, and a failed request goes straight to showError.
        asyncRequestService.doRequestForObject(
                () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/report/selection",
                        new ReportModel(Instant.now(), true), String.class),
                taskId -> taskProgressEventsController.register(taskId, new TaskOutcomeCallback(
                        result -> JOptionPane.showMessageDialog(window, strRes.getString("ui.menu.file.report.written"),
                                strRes.getString("ui.menu.file.report"), JOptionPane.INFORMATION_MESSAGE),
                        message -> showError(window, new IllegalStateException(message)))),
                ex -> showError(window, ex));
    }
}
