package com.jalvelio.ui.credentials;

import com.jalvelio.ui.PasswordFactory;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.springframework.stereotype.Component;

/**
 * Creates the user name and password fields of the forms that ask for a server's credentials.
 */
@Component
public class CredentialsUiFactory {
    private static final int COLUMNS = 20;

    private final PasswordFactory passwordFactory;

    public CredentialsUiFactory(PasswordFactory passwordFactory) {
        this.passwordFactory = passwordFactory;
    }

    public JTextField createUsernameField() {
        return new JTextField(COLUMNS);
    }

    public JPasswordField createPasswordField() {
        return passwordFactory.createPasswordField();
    }
}
