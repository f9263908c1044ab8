package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.tasks.RemoteTaskDialog;

import java.awt.Component;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the task behind a modal dialog with the message. When the task has completed, its error (if
 * any) is shown and the handler is called; a failed request is shown and leaves the handler
 * uncalled, so the form stays open.
 */
@org.springframework.stereotype.Component
class DialogRemoteTaskRunner implements FixMeRemoteTaskRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogRemoteTaskRunner.class);

    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    DialogRemoteTaskRunner(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    @Override
    public void run(UiText message, Component parent, TaskStarter starter, TaskHandler handler) {
        String text = message.toText(strRes);
        try {
            TaskResult result = RemoteTaskDialog.run(restTemplate, restEndPoint, parent, text, text, starter::start);
            if (result != null && result.getError() != null) {
                JOptionPane.showMessageDialog(parent, result.getError().getMessage(), text, JOptionPane.ERROR_MESSAGE);
            }
            handler.done();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ex) {
            LOGGER.error("Remote task failed", ex.getCause());
            JOptionPane.showMessageDialog(parent, ex.getCause().getMessage(), text, JOptionPane.ERROR_MESSAGE);
        }
    }
}
