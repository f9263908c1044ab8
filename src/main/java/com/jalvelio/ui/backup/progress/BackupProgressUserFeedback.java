/*
 * Actions the progress dialog forwards to its controller when the user acts.
 */
package com.jalvelio.ui.backup.progress;

interface BackupProgressUserFeedback
{

  void done();

  void hide();

  void cancelTask();

  void viewLogs();

}
