package com.jalvelio.ui;

import javax.swing.JPasswordField;

import org.springframework.stereotype.Component;

/**
 * Creates the password fields of the UI's forms, all with the same echo character and width.
 */
@Component
public class PasswordFactory {
    private static final int COLUMNS = 20;
    private static final char ECHO_CHAR = '\u2022';

    public JPasswordField createPasswordField() {
        JPasswordField field = new JPasswordField(COLUMNS);
        field.setEchoChar(ECHO_CHAR);
        return field;
    }
}
