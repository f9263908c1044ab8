/*
 * Shows a task's progress in a modal dialog whose body, button actions and titles come from a
 * pluggable ContentView, and relays user actions to a Controller. TaskProgressView events update
 * the content view, the title and the size, while the done flag decides what closing means: after
 * a final event it finishes through ok(), before one it asks the content view to confirm. The
 * window close button and Escape both go through confirmHide(). setController must be called
 * before any user action or final event, because those paths call the controller directly.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class ProgressDialog<P, S> extends JDialog implements TaskProgressView<P, S> {

    /**
     * Turns each UiText title into a string when the title is set.
     */
    private final StringResource strRes;
    private final ContentView<P, S> contentView;
    private Controller controller;
    /**
     * True after completed, failed, cancelled or missing, and false again after started or
     * progress.
     */
    private boolean done;

    public ProgressDialog(Window parent, StringResource strRes, UiImages uiImages,
                          ContentView<P, S> progressContent) {
        super(parent);
        this.strRes = strRes;
        this.contentView = progressContent;
        setModal(true);
        setIconImage(uiImages.getImage(UiImage.ICON));

        // Closing the window must not dispose it directly, so closing is handed to the listener
        // below and goes through confirmHide.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmHide();
            }
        });

        // Links the buttons in the content view to this dialog's private actions.
        ProgressUICallback progressUiCallback = new ProgressUICallback() {
            @Override
            public void hide() {
                hideUI();
            }

            @Override
            public void cancel() {
                ProgressDialog.this.cancel();
            }

            @Override
            public void ok() {
                ProgressDialog.this.ok();
            }

            @Override
            public void viewLogs() {
                ProgressDialog.this.viewLogs();
            }
        };

        progressContent.init(progressUiCallback);

        JComponent panel = progressContent.getContent();

        // Escape anywhere inside the panel acts the same as the window close button.
        panel.registerKeyboardAction(event -> confirmHide(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        setContentPane(panel);
        setResizable(false);
        // Enter presses the button that the content view names as its default.
        getRootPane().setDefaultButton(progressContent.getDefaultButton());
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    private void ok() {
        // Hiding also resets the content view, through the setVisible override below.
        setVisible(false);
        controller.done();
    }

    /**
     * Once the task has ended, hiding means finishing. Before that, only the controller is told
     * that the user hid the UI part way through.
     */
    private void hideUI() {
        if (done)
            ok();
        else
            controller.hide();
    }

    private void confirmHide() {
        if (done) {
            ok();
        } else {
            // Mid-task, the content view decides, for example by calling back hide or cancel
            // through the callback.
            contentView.confirmHide();
        }
    }

    private void cancel() {
        // Only asks for cancellation; the dialog changes state when a later failed or cancelled
        // event arrives.
        controller.cancelTask();
    }

    private void viewLogs() {
        setVisible(false);
        controller.viewLogs();
    }

    @Override
    public void started() {
        done = false;
        contentView.reset();
        setTitle(contentView.getTaskProgressTitleText().toText(strRes));
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this call blocks the calling thread until the dialog is hidden.
        setVisible(true);
    }

    @Override
    public void progress(P progress) {
        done = false;
        setTitle(contentView.getTaskProgressTitleText().toText(strRes));
        contentView.progress(progress);
        // Re-packs so the window size follows the updated content.
        pack();
    }

    @Override
    public void completed(S success) {
        done = true;
        contentView.completed(success);
        // The controller is told here, but the dialog stays open until the user closes it, which
        // then runs ok().
        controller.done();
        setTitle(contentView.getTaskCompletedTitleText().toText(strRes));
        pack();
    }

    @Override
    public void failed(TaskErrorResult error) {
        done = true;
        // The controller decides whether this error means the user cancelled, and that choice
        // picks both the content state and the title.
        boolean cancelled = controller.isCancelled(error);
        if (cancelled)
            contentView.cancelled();
        else
            contentView.failed();
        controller.done();
        setTitle((cancelled ? contentView.getTaskCancelledTitleText()
                : contentView.getTaskFailedTitleText()).toText(strRes));
        pack();
    }

    @Override
    public void cancelled() {
        done = true;
        contentView.cancelled();
        controller.done();
        setTitle(contentView.getTaskCancelledTitleText().toText(strRes));
        pack();
    }

    @Override
    public void responseFailed(String errorMsg) {
        // Only the title changes; done and the content view are left as they were.
        setTitle(contentView.getServiceNotRespondingTitleText().toText(strRes));
        pack();
    }

    @Override
    public void missing() {
        done = true;
        // A missing task is shown with the failure content but a not-found title.
        contentView.failed();
        controller.done();
        setTitle(contentView.getTaskNotFoundTitleText().toText(strRes));
        pack();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible)
        {
            // Every hide clears the content, so the next started() begins from a blank view.
            contentView.reset();
        }
    }

    public interface ContentView<P, S> {
        JComponent getContent();
        void init(ProgressUICallback progressUiCallback);
        void reset();
        void progress(P progress);
        void completed(S success);
        void cancelled();
        void failed();
        void confirmHide();

        /**
         * Fixed text for the title when cannot connect to service.
         */
        UiText getServiceNotRespondingTitleText();
        /**
         * Title text fixed when task in progress.
         */
        UiText getTaskProgressTitleText();

        /**
         * Title text fixed for task missing.
         */
        UiText getTaskNotFoundTitleText();

        /**
         * Fixed text for title on task completion
         */
        UiText getTaskCompletedTitleText();

        /**
         * Fixed text for title on task cancellation.
         */
        UiText getTaskCancelledTitleText();

        /**
         * Fixed text for title on task failure.
         */
        UiText getTaskFailedTitleText();
        JButton getDefaultButton();
    }

    public interface Controller {
        boolean isCancelled(TaskErrorResult error);
        void cancelTask();
        void hide(); // user hid the ui mid way
        void done();
        void viewLogs();
    }
}
