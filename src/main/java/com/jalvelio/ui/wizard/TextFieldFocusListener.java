package com.jalvelio.ui.wizard;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Selects a text field's whole text when it gains focus, so typing replaces it.
 */
public class TextFieldFocusListener extends FocusAdapter {

    private static final TextFieldFocusListener INSTANCE = new TextFieldFocusListener();

    public static void setupTextField(JTextField textField) {
        textField.addFocusListener(INSTANCE);
    }

    @Override
    public void focusGained(FocusEvent e) {
        JTextField textField = (JTextField) e.getComponent();
        // Deferred, so a mouse click that gave the focus does not clear the selection again.
        SwingUtilities.invokeLater(textField::selectAll);
    }
}
