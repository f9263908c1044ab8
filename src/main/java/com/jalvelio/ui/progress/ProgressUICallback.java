package com.jalvelio.ui.progress;

/**
 * The buttons of a progress view.
 */
public interface ProgressUICallback {

    void ok();

    void hide();

    void cancel();

    void viewLogs();
}
