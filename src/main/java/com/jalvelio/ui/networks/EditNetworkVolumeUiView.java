/*
 * Edit-share form whose path is read-only and whose commit button stays disabled until the user
 * edits the username, password or authentication check box. setModel hands the model to the
 * controller, has it load the stored settings into the fields, then disables commit again. On
 * commit the path is validated, and the password is left out when unchanged.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditNetworkVolumeUiView extends NetworkVolumeUiView<EditNetworkVolumeUiController> {

    /**
     * Every insert, removal or attribute change in either credentials field counts as an edit and
     * enables commit.
     */
    private  DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            commitButton.setEnabled(true);
        }
    };

    @Autowired
    public EditNetworkVolumeUiView(StringResource strRes, UiImages uiImages, EditNetworkVolumeUiController controller) {

        super(strRes, uiImages, controller, new EditLook());

        pathTextField.setEnabled(false);
        controller.setView(this);
        networkCredentialsPanelView.usernameTextField.getDocument().addDocumentListener(documentListener);
        networkCredentialsPanelView.passwordTextField.getDocument().addDocumentListener(documentListener);
        // An action listener reacts to user clicks on the check box, since programmatic
        // setSelected calls do not fire action events.
        networkCredentialsPanelView.authCheckBox.addActionListener(e -> {
            commitButton.setEnabled(true);
        });
    }

    public void setModel(NetworkVolumeUiModel model){
        controller.setModel(model);
        controller.load();
        // load sets the field texts, which fires the document listener and enables commit, so
        // commit is disabled again afterwards.
        commitButton.setEnabled(false);
    }

    @Override
    protected void commit() {

        if (!validation(getPath()))
            return;

        // An unchanged placeholder password means the stored password is kept
        if (getPassword().equals(EditNetworkVolumeUiController.DEFAULT_PASSWORD)){
            controller.onCommit(getPath(), Optional.of(getUsername()), Optional.empty(), isAuthenticated());

        }else {
            controller.onCommit(getPath(), Optional.of(getUsername()), Optional.of(getPassword()), isAuthenticated());
        }
    }
}
