/*
 * Opens the size dialog from a Swing action. It finds the window of the component that fired the
 * event and shows a dialog that wraps the shared size panel, centred on that window. It then posts
 * an options-changed event on the event bus. Any exception while showing the dialog is logged and
 * reported in an error message box over the same window.
 */
package com.jalvelio.ui.backup.size;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Invoke size dialog to determine size of backup job
 * <p>
 * Extends Swing's {@link AbstractAction}
 */
@Component
public class SizeAction extends AbstractAction {
    private static final long serialVersionUID = 8959919826503459397L;
    private static final Logger log = LoggerFactory.getLogger(SizeAction.class);

    private final EventBus eventBus;
    private final StringResource strRes;
    private final SizeUiPanel view;

    @Autowired
    SizeAction(EventBus eventBus, StringResource strRes, SizeUiPanel view) {
        // The action's label is read from the string resource once, at construction.
        super(strRes.getString("ui.backup.size"));
        this.eventBus = eventBus;
        this.strRes = strRes;
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Window windowAncestor = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        if (!isEnabled()) {
            return;
        }
        try {
            UiDialog dialog = new UiDialog(windowAncestor, view);
            dialog.pack();
            dialog.setLocationRelativeTo(windowAncestor);
            dialog.setVisible(true);
            // Posted only after setVisible returns without throwing; a failure skips the event and
            // goes to the error box instead.
            eventBus.post(OptionsChangedEvent.INSTANCE);

        } catch (Exception e1) {
            log.error("Error showing size dialog", e1);
            JOptionPane.showMessageDialog(windowAncestor, e1.getMessage(),
                    strRes.getString("ui.backup.size.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
