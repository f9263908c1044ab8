package com.jalvelio.ui.wizard.account;

import java.awt.Component;

/**
 * Creates or reconnects the account the wizard collected; parent is the component its messages
 * are shown over.
 */
public interface CreateAccountCommand {

    CreateAccountResult invoke(Component parent);

    /** Whether the command reconnects an existing account rather than creating one. */
    boolean isReconnect();
}
