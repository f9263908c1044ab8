/*
 * Builds the update dialog from an option pane holding a countdown label and two custom options,
 * update now and cancel. The dialog is created on the first show and reused after that. Showing it
 * blocks until it closes, then tells the controller to finish, so setController must be called
 * before show.
 */
package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class UpdateView {

    private final StringResource strRes;
    private final String updateNowOption;
    private final JOptionPane optionPane;
    private final JLabel label;
    private JFrame parent;
    private JDialog dialog;
    private UpdateController controller;

    public UpdateView(final JFrame parent, final StringResource strRes) {
        this.parent = parent;
        this.strRes = strRes;
        Box box = Box.createVerticalBox();
        this.label = new JLabel();
        // Sets the initial text for 60 seconds; strRes must already be assigned.
        setRemainingSeconds(60);
        box.add(label);
        this.optionPane = new JOptionPane(box, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        this.updateNowOption = strRes.getString("ui.update.updatenow");
        this.optionPane.setOptions(new Object[]{updateNowOption, strRes.getString("ui.update.cancel")});
    }

    public void setController(final UpdateController controller) {
        this.controller = controller;
    }

    void setRemainingSeconds(final int remainingSeconds) {
        final String text = String.format(strRes.getString("ui.update.message"), remainingSeconds);
        label.setText(text);
    }

    public void show() {
        if (dialog == null) {
            this.dialog = optionPane.createDialog(parent, strRes.getString("ui.update.title"));
        }
        this.dialog.pack();
        this.dialog.setLocationRelativeTo(dialog.getOwner());
        // Modal, so this returns only when an option is chosen, the window is closed or hide is
        // called.
        this.dialog.setVisible(true);
        controller.done();
    }

    public void hide() {
        this.dialog.setVisible(false);
    }

    public boolean isCancelled() {
        // Any value other than the update-now option counts as cancel, including closing the
        // window or a hide on timeout.
        return !updateNowOption.equals(optionPane.getValue());
    }
}
