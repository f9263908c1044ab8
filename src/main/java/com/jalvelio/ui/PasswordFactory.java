package com.jalvelio.ui;

import javax.swing.JPasswordField;

import org.springframework.stereotype.Component;

/**
 * Creates the password fields of the UI's forms, all of the same width.
 */
@Component
public class PasswordFactory {
    private static final int COLUMNS = 20;

    public JPasswordField createPasswordField() {
        return new JPasswordField(COLUMNS);
    }
}
