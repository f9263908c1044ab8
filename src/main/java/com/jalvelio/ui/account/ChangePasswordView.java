/*
 * Builds a Swing form for changing a password: three password fields with labels and a title
 * supplied by the controller, plus OK and Cancel buttons. A single document listener keeps OK
 * disabled until every field has text. OK runs the controller's validation, shows any validation
 * error in a dialog, and otherwise hands the controller's commit task to the task runner with
 * close as the completion callback. Cancel and task completion both end the view by posting
 * ChangePasswordStopEvent on the event bus.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiText;
import com.google.common.eventbus.EventBus;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

class ChangePasswordView {

    private final JPanel content;
    private final JPasswordField oldField;
    private final JPasswordField newField;
    private final JPasswordField confirmField;
    private final StringResource strRes;
    private final EventBus eventBus;
    private final ChangePasswordController controller;
    private final FixMeRemoteTaskRunner runner;
    private final JButton okButton;

    ChangePasswordView(StringResource strRes,  
            EventBus eventBus, FixMeRemoteTaskRunner runner, 
            ChangePasswordController controller)
    {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.controller = controller;
        this.runner = runner;
        
        oldField = new JPasswordField();
        newField = new JPasswordField();
        confirmField = new JPasswordField();

        // Two columns: labels share the unnamed size group, and the fields start at 100pt and
        // stretch through growx.
        JPanel pane = new JPanel(new MigLayout("", "[sg][100pt]"));
        // The controller's title is padded with a space on each side inside the titled border, and
        // a 3-pixel empty border sits between the frame and the fields.
        pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                createTitledBorder(" " + controller.getTitle().toText(strRes) + " "),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        
        pane.add(new JLabel(controller.getOldLabel().toText(strRes)));
        pane.add(oldField, "growx, wrap");
        
        pane.add(new JLabel(controller.getNewLabel().toText(strRes)));
        pane.add(newField, "growx, wrap");
        
        pane.add(new JLabel(controller.getConfirmLabel().toText(strRes)));
        pane.add(confirmField, "growx, wrap");

        // the OK button is enabled only while all three fields are filled in
        DocumentListener listener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            private void update() {
                // Each getPassword call returns a new array, and only its length is checked here.
                // The state is recomputed on every document change in any of the three fields.
                boolean ready = oldField.getPassword().length > 0
                        && newField.getPassword().length > 0
                        && confirmField.getPassword().length > 0;
                // okButton is assigned further down the constructor, but document events only arrive
                // after construction finishes, so it is set by the time this runs.
                okButton.setEnabled(ready);
            }
        };
        // The same listener instance is registered on all three documents, so an edit in any field
        // rechecks all of them together.
        oldField.getDocument().addDocumentListener(listener);
        newField.getDocument().addDocumentListener(listener);
        confirmField.getDocument().addDocumentListener(listener);

        content = new JPanel(new MigLayout("ins 10"));
        //ok button
        okButton = new JButton(strRes.getString("ui.change.password.ok"));
        okButton.addActionListener((ActionEvent e) ->
        {
            save();
        });
        // Starts disabled because the fields start empty, and the listener only runs once a
        // document changes.
        okButton.setEnabled(false);
        //cancel button
        JButton cancelButton = new JButton(strRes.getString("ui.change.password.cancel"));
        cancelButton.addActionListener((ActionEvent e) ->
        {
            close();
        });
        // Cancel stays enabled, so the view can be closed whatever the fields hold.
        cancelButton.setEnabled(true);
        //panel for ok and cancel buttons
        JPanel buttons = new JPanel(new MigLayout("ins 0 10 10 10", "push[sg][sg]push"));
        buttons.add(okButton, "growx");
        buttons.add(cancelButton, "growx");

        //main content
        content.add(pane, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
    }

    public UiText getTitle() {
        return UiText.resource("ui.account.settings.change");
    }

    public JPanel getUI() {
        return content;
   }

    /**
     * Validation comes first; a failure shows the exception's title and body as an error dialog
     * and returns before any task is started.
     */
    private void save() {
        try {
            controller.validate(oldField.getPassword(), newField.getPassword(), confirmField.getPassword());
        } catch (ChangePasswordValidationException ex) {
            JOptionPane.showMessageDialog(content, ex.getBody().toText(strRes), ex.getTitle().toText(strRes), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The password fields are read again here, and controller.commit runs before runner.run is
        // entered; the runner gets the returned starter, and close is passed as the done handler.
        runner.run(UiText.resource("ui.changing.account.settings"), content, controller.commit(oldField.getPassword(), newField.getPassword()), this::close);
        
    }

    /**
     * Posts a new ChangePasswordStopEvent on the event bus and does nothing else here; both Cancel
     * and the runner's done callback end up in this method.
     */
    private void close() {
        eventBus.post(new ChangePasswordStopEvent());
    }

    /**
     * Runs the same check as save, but the exception reaches the caller instead of being shown in
     * a dialog.
     */
    public void validate() throws ChangePasswordValidationException {
        controller.validate(oldField.getPassword(), newField.getPassword(), confirmField.getPassword());
    }

    /**
     * Only builds the task starter from the current field contents; nothing is run until a caller
     * hands it to a runner.
     */
    public FixMeRemoteTaskRunner.TaskStarter commit() {
        return controller.commit(oldField.getPassword(), newField.getPassword());
    }

    /**
     * Returns the same okButton, so its enabled state still follows the field listener.
     */
    public JButton getDefaultButton() {
        return okButton;
    }
}
