/*
 * Runs a service task behind a modal dialog. A SwingWorker sends the start request, then polls the
 * task's status until it is COMPLETED and fetches the result. The calling thread keeps the modal
 * dialog up until the worker finishes, and the worker's done disposes the dialog. The worker's
 * result or failure is then returned through get.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Component;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.springframework.web.client.RestTemplate;

/**
 * Starts a service task and waits for its result behind a modal dialog with a message and an
 * indeterminate bar, polling /tasks/{taskId}/status.
 */
public final class RemoteTaskDialog {
    /**
     * The pause between status polls, in milliseconds.
     */
    private static final long POLL_MILLIS = 500;

    private RemoteTaskDialog() {
    }

    /**
     * @param starter sends the request that queues the task and returns the task's id
     * @throws ExecutionException when a request failed; its cause is the failure
     */
    public static TaskResult run(RestTemplate restTemplate, RestEndPoint restEndPoint, Component parent, String message,
                                 String title, Supplier<String> starter) throws ExecutionException, InterruptedException {
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        // An empty options array gives the pane no buttons, so only the worker's done closes the
        // dialog.
        JOptionPane pane = new JOptionPane(new Object[] {message, bar},
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[0]);
        JDialog dialog = pane.createDialog(UiUtilities.getWindowAncestor(parent), title);
        SwingWorker<TaskResult, Void> worker = new SwingWorker<TaskResult, Void>() {
            @Override
            protected TaskResult doInBackground() throws Exception {
                // The starter runs on the worker thread, so a slow start request never blocks the
                // dialog.
                String taskId = starter.get();
                while (true) {
                    TaskStatus<?> status = restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks/{taskId}/status",
                            TaskStatus.class, taskId);
                    // Only COMPLETED ends the loop. Any other status keeps polling, and a failed
                    // request ends the worker with that exception.
                    if (status.getType() == TaskStatusType.COMPLETED) {
                        return restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks/{taskId}/result",
                                TaskResult.class, taskId);
                    }
                    // An interrupt here ends the worker, and get then throws.
                    Thread.sleep(POLL_MILLIS);
                }
            }

            @Override
            protected void done() {
                dialog.dispose();
            }
        };
        worker.execute();
        // setVisible on a modal dialog blocks until the dialog is disposed. If the user closes the
        // dialog first, the loop shows it again. If the worker is already done, the dialog is
        // never shown.
        while (!worker.isDone()) {
            dialog.setVisible(true);
        }
        // A failure in doInBackground comes out as an ExecutionException with that failure as its
        // cause.
        return worker.get();
    }
}
