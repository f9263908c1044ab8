package com.jalvelio.ui.options;

import com.jalvelio.ui.validation.ValidationException;

import javax.swing.JComponent;

/**
 * One page of the options dialog. Pages are built each time the dialog opens; OK validates every
 * page, then saves them, then commits the dialog's settings and schedule transactions.
 */
public interface OptionsPage {

    JComponent getUI();

    default void validate() throws ValidationException {
        // Most pages take any input their controls allow.
    }

    /**
     * Writes the page's values into the dialog's transactions, or to the service where they live
     * elsewhere. Pages whose changes save through dialogs of their own have nothing to write here.
     */
    default void save() {
        // NOP
    }

    /** Called once the dialog has closed, by OK or Cancel. */
    default void closed() {
        // NOP
    }

    interface Factory {
        OptionPageId getId();

        OptionsPage create(OptionsPageContext context);
    }
}
