/*
 * Drives a countdown dialog for one update task at a time on the Swing thread. activate pauses the
 * update in the background, starts a one-second timer counting down from 60 and queues the dialog.
 * The view's show blocks until the dialog closes, then calls done. done stops the timer and, in
 * the background, forces the update when the count reached zero or the user chose to update now,
 * and cancels it otherwise; it then reports completion through the callback. Activating the task
 * last handled a second time completes at once without showing anything.
 */
package com.jalvelio.ui.update;

import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.tasks.TaskCompletionCallback;
import com.jalvelio.ui.tasks.TaskController;
import com.google.common.base.Preconditions;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Controls the update dialog: pauses the update, counts down and then forces or cancels it.
 */
public class UpdateController implements TaskController {
    private final Timer timer;
    private final UpdateModel model;
    private final UpdateView view;
    private final UiPreconditions preconditions;
    /**
     * Non-null only while a task is active; activate rejects a new activation until
     * fireCompletedEvent clears it.
     */
    private TaskCompletionCallback completionCallback;

    /**
     * The last task shown, kept after completion so a repeat activation is recognised.
     */
    private String taskId;
    private int countDownCount;

    public UpdateController(final UpdateModel model, final UpdateView view) {
        this(model, view, new UiPreconditions());
    }

    private UpdateController(final UpdateModel model, final UpdateView view, final UiPreconditions preconditions) {
        Preconditions.checkNotNull(model, "model");
        Preconditions.checkNotNull(view, "view");
        this.model = model;
        this.view = view;
        this.preconditions = preconditions;
        // Fires on the Swing event thread every second; only activate starts it and only done
        // stops it.
        this.timer = new Timer(1000, e -> countDown());
        view.setController(this);
    }

    @Override
    public void activate(final String taskId, final TaskCompletionCallback completionCallback) {
        Preconditions.checkNotNull(taskId, "taskId");
        Preconditions.checkNotNull(completionCallback, "completionCallback");
        preconditions.checkUiThread();
        Preconditions.checkState(this.completionCallback == null, "completionCallback must be null");

        // The same task activated again completes without showing the dialog again.
        if (taskId.equals(this.taskId)) {
            this.completionCallback = completionCallback;
            // Completion is deferred so the callback never runs inside activate.
            SwingUtilities.invokeLater(this::fireCompletedEvent);
            return;
        }
        this.taskId = taskId;
        this.completionCallback = completionCallback;
        this.countDownCount = 60;
        // The pause request runs off the UI thread. The dialog is queued rather than shown inline
        // because show blocks until the dialog closes.
        pause(taskId);
        view.setRemainingSeconds(countDownCount);
        timer.start();
        SwingUtilities.invokeLater(this::showAndWait);
    }

    private void showAndWait() {
        preconditions.checkUiThread();
        view.show();
    }

    void done() {
        preconditions.checkUiThread();
        timer.stop();
        // On timeout the dialog was hidden without a choice, which isCancelled would read as
        // cancel, so the count is checked first.
        if (countDownCount == 0) {
            force(this.taskId);
        } else {
            if (view.isCancelled()) {
                cancel(this.taskId);
            } else {
                force(this.taskId);
            }
        }
        fireCompletedEvent();
    }

    private void fireCompletedEvent() {
        TaskCompletionCallback callback = this.completionCallback;
        // Cleared before the call so the callback can activate again, since activate needs this
        // field to be null.
        this.completionCallback = null;
        callback.completed();
    }

    private void pause(final String taskId) {
        // The model methods require a background thread, so each request runs in a SwingWorker and
        // its result is ignored.
        SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() throws Exception {
                model.pause(taskId);
                return null;
            }
        };
        worker.execute();
    }

    private void force(final String taskId) {
        SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() throws Exception {
                model.force(taskId);
                return null;
            }
        };
        worker.execute();
    }

    private void cancel(final String taskId) {
        SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            @Override
            protected Object doInBackground() throws Exception {
                model.cancel(taskId);
                return null;
            }
        };
        worker.execute();
    }

    private void countDown() {
        preconditions.checkUiThread();
        --countDownCount;
        view.setRemainingSeconds(countDownCount);
        if (countDownCount == 0) {
            // Hiding the dialog ends the blocking show, which leads to done and a forced update.
            view.hide();
        }
    }
}
