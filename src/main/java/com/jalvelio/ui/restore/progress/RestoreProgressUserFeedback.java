/*
 * Actions the progress dialog asks of its controller in response to the user.
 */
package com.jalvelio.ui.restore.progress;

interface RestoreProgressUserFeedback {
    void done();

    void hide();

    void cancelTask();

    void viewLogs();
}
