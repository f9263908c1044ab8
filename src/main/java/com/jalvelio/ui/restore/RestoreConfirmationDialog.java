/*
 * Builds a message with OK and Cancel buttons. Each button stores its choice and disposes the
 * dialog, which ends the blocking setVisible(true) call so the caller can read getChoice. OK is
 * the root pane's default button, so pressing Enter confirms.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Asks the user to confirm a restore. Modal: setVisible returns once the user chose, and
 * getChoice tells what; closing the window counts as cancel.
 */
public class RestoreConfirmationDialog extends JDialog {

    public enum Choice {
        OK, CANCEL
    }

    /**
     * The initial value, which the window-close path never changes because it only disposes the
     * dialog.
     */
    private Choice choice = Choice.CANCEL;

    protected RestoreConfirmationDialog(JFrame owner, StringResource strRes, String messageKey) {
        super(owner, strRes.getString("ui.restore"), true);
        JButton ok = new JButton(strRes.getString("ui.ok"));
        JButton cancel = new JButton(strRes.getString("ui.cancel"));
        ok.addActionListener(e -> close(Choice.OK));
        cancel.addActionListener(e -> close(Choice.CANCEL));
        JPanel panel = new JPanel(new MigLayout("wrap 2", "[grow][]"));
        panel.add(new JLabel(strRes.getString(messageKey)), "span 2, gapbottom 10");
        // The "ok" and "cancel" tags let MigLayout order the buttons by the platform's button
        // order rather than by the order they were added.
        panel.add(ok, "tag ok");
        panel.add(cancel, "tag cancel");
        setContentPane(panel);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Packs before setLocationRelativeTo so the dialog is centred on the owner using its final
        // size.
        pack();
        setLocationRelativeTo(owner);
    }

    private void close(Choice choice) {
        this.choice = choice;
        dispose();
    }

    public Choice getChoice() {
        return choice;
    }
}
