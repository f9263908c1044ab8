package com.jalvelio.ui.filters;

import java.awt.Component;

/**
 * Asks for the filters editor; the dialog opens over the window of the source component.
 */
public class EditFiltersRequestEvent {

    private final Component source;

    public EditFiltersRequestEvent(Component source) {
        this.source = source;
    }

    public Component getSource() {
        return source;
    }
}
