package com.jalvelio.ui.log;

import javax.swing.JComponent;

/**
 * Shows one log's content. load fetches it and runs the handler once the view can be shown; a
 * failed fetch runs the handler given to whenLoadingFailed instead.
 */
interface LogViewer {

    JComponent getUI();

    /**
     * A null handler removes the current one.
     */
    void whenLoadingFailed(Runnable loadFailedHandler);

    void load(Runnable loadSucceededHandler);
}
