/*
 * Modal dialog that serves as the restore progress view. Lifecycle calls from the controller are
 * forwarded to RestoreProgressUI and change the window title. Button clicks and window closing go
 * back to the controller through a callback. A done flag marks whether the task has reached an end
 * state. Closing the window then acts like OK; before that, it only asks the controller to hide
 * the dialog while the task continues. setController must be called before the dialog is shown.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUICallback;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class RestoreProgressDialog extends JDialog implements RestoreProgressView {

    private final RestoreProgressUI ui;
    private final StringResource strRes;

    /**
     * True after completed, failed, cancelled or missing, and false after started or progress.
     * responseFailed leaves it unchanged.
     */
    private boolean done;

    /**
     * Null until the factory calls setController after construction.
     */
    private RestoreProgressController controller;

    /**
     * A failure with this exit code is displayed as a cancellation instead of a failure.
     */
    private static final int CANCELLED_ERROR = 21;

    RestoreProgressDialog(JFrame owner,
                          Icon issueIcon,
                          StringResource strRes,
                          UiStyles styles,
                          ByteSizeFormatter byteSizeFormatter,
                          ByteSpeedFormatter byteSpeedFormatter,
                          CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
        // The dialog is modal to its owner frame.
        super(owner, true);

        this.strRes = strRes;

        // The window's close button does not dispose the dialog; the window listener below sends
        // it through close() instead.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Adapts the UI's buttons to the dialog's private handlers, so the UI needs no reference
        // to the dialog or controller.
        ProgressUICallback callback = new ProgressUICallback() {
            @Override
            public void cancel() {
                RestoreProgressDialog.this.cancel();
            }

            @Override
            public void hide() {
                RestoreProgressDialog.this.close();
            }

            @Override
            public void ok() {
                RestoreProgressDialog.this.ok();
            }

            @Override
            public void viewLogs() {
                RestoreProgressDialog.this.viewLogs();
            }
        };

        ui = new RestoreProgressUI(issueIcon, strRes, styles, byteSizeFormatter, byteSpeedFormatter, compactElapsedTimeFormatter);
        ui.init(callback);

        setContentPane(ui.getContent());

        pack();
        // Stops the user from shrinking the dialog below its packed layout.
        setMinimumSize(getSize());
        setLocationRelativeTo(owner);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    public void setController(RestoreProgressController controller) {
        this.controller = controller;
    }

    private void ok() {
        setVisible(false);
        controller.done();
    }

    private void close() {
        // After an end state, closing works like OK (hide and finish). While the task runs, the
        // controller only posts a hide event.
        if (done) {
            ok();
        } else {
            controller.hide();
        }
    }

    private void cancel() {
        controller.cancelTask();
    }

    private void viewLogs() {
        // The dialog is hidden before the controller finishes the task and posts the log event.
        setVisible(false);
        controller.viewLogs();
    }

    @Override
    public void started() {
        done = false;
        // Clears what the previous run left in the UI, then repacks because the content size may
        // have changed.
        ui.reset();

        setTitle(strRes.getString("ui.restore.progress"));
        invalidate();
        validate();
        repaint();

        pack();
        setMinimumSize(getSize());
        setLocationRelativeTo(getOwner());

        // Because the dialog is modal, this call does not return until the dialog is hidden again.
        setVisible(true);
    }

    @Override
    public void progress(RestoreProgress progress) {
        // A progress report re-opens the dialog state, so closing hides instead of finishing.
        done = false;

        setTitle(strRes.getString("ui.restore.progress"));
        ui.progress(progress);
    }

    @Override
    public void completed(RestoreSuccess success) {
        done = true;

        ui.completed(success);
        setTitle(strRes.getString("ui.restore.completed"));

        invalidate();
        validate();
        repaint();
    }

    @Override
    public void failed(TaskErrorResult failure) {
        done = true;

        // A failure with the cancellation exit code gets the cancelled display, but the title
        // still uses the failed text.
        if (failure.getExitCode() == CANCELLED_ERROR) {
            ui.cancelled();
        } else {
            ui.failed();
        }

        setTitle(strRes.getString("ui.restore.failed"));
        invalidate();
        validate();
        repaint();
    }

    @Override
    public void cancelled() {
        done = true;

        ui.cancelled();
        setTitle(strRes.getString("ui.restore.failed"));

        invalidate();
        validate();
        repaint();
    }

    @Override
    public void responseFailed(String msg) {
        // Only the title changes. The done flag and content stay as they were, so the dialog still
        // waits for further updates.
        setTitle(strRes.getString("ui.restore.service.not.responding"));
    }

    @Override
    public void missing() {
        // A task the service cannot find is treated as a finished failure.
        done = true;

        ui.failed();
        setTitle(strRes.getString("ui.restore.task.not.found"));

        invalidate();
        validate();
        repaint();
    }
}
