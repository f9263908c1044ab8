/*
 * Modal dialog that shows backup progress through a BackupProgressUI panel and sends user actions
 * to a controller. The panel's button callbacks and the window's close action map to private
 * methods that hide the dialog or call the controller. setController must therefore be called
 * before any of them fire, because they dereference controller. The done flag decides whether
 * closing acts as OK or only hides a running backup; end states set it, and started and progress
 * clear it. View updates change the panel, set a title from string resources, and re-lay out the
 * dialog.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.progress.ProgressUICallback;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

@SuppressWarnings("serial")
public class BackupProgressDialog extends JDialog implements BackupProgressView
{
  private final BackupProgressUI ui;
  private final StringResource strRes;

  /**
   * True once the task has reached an end state (completed, failed, cancelled or missing).
   */
  private boolean done;
  private BackupProgressUserFeedback controller;

  /**
   * A failure with this exit code is shown as a cancellation rather than a failure.
   */
  private static final int CANCELLED_ERROR = 21;

  BackupProgressDialog(JFrame owner, StringResource strRes, BackupProgressUI ui) {
    super(owner, true);
    this.strRes = strRes;

    // Closing is handled by the window listener below, which routes it through close().
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    ProgressUICallback backupProgressUICallback = new ProgressUICallback()
    {
      public void ok() {
        BackupProgressDialog.this.ok();
      }

      public void hide() {
        BackupProgressDialog.this.close();
      }

      public void cancel() {
        BackupProgressDialog.this.cancel();
      }

      public void viewLogs() {
        BackupProgressDialog.this.viewLogs();
      }
    };
    this.ui = ui;
    this.ui.init(backupProgressUICallback);
    setContentPane(this.ui.getContent());
    pack();
    // The packed size becomes the minimum, so the window can't be shrunk below its content.
    setMinimumSize(getSize());
    setLocationRelativeTo(owner);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) {
        BackupProgressDialog.this.close();
      }
    });
  }

  public void setController(BackupProgressUserFeedback controller) {
    this.controller = controller;
  }

  private void ok() {
    setVisible(false);
    controller.done();
  }

  /**
   * After an end state, closing finishes like OK; while the task runs, it only asks the controller
   * to hide, and the backup keeps going.
   */
  private void close() {
    if (done)
    {
      ok();
    }
    else
    {
      controller.hide();
    }
  }

  private void cancel() {
    controller.cancelTask();
  }

  private void viewLogs() {
    setVisible(false);
    controller.viewLogs();
  }

  @Override
  public void started() {
    done = false;
    ui.reset();
    setTitle(strRes.getString("ui.backup.progress"));
    invalidate();
    validate();
    repaint();
    // reset() may change the panel's contents, so the dialog is repacked, given a new minimum size
    // and re-centred on its owner before it is shown.
    pack();
    setMinimumSize(getSize());
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  @Override
  public void progress(BackupProgress progress) {
    done = false;
    setTitle(strRes.getString("ui.backup.progress"));
    ui.progress(progress);
  }

  @Override
  public void completed(BackupSuccess success) {
    done = true;
    ui.completed(success);
    setTitle(strRes.getString("ui.backup.completed"));
    invalidate();
    validate();
    repaint();
  }

  @Override
  public void failed(TaskErrorResult failure) {
    done = true;
    // A failure with exit code 21 uses the cancelled look in the panel, but the title still says
    // failed.
    if (failure.getExitCode()==CANCELLED_ERROR) {
        ui.cancelled();
    } else {
        ui.failed();
    }
    setTitle(strRes.getString("ui.backup.failed"));
    invalidate();
    validate();
    repaint();
  }

  @Override
  public void cancelled() {
    done = true;
    ui.cancelled();
    setTitle(strRes.getString("ui.backup.failed"));
    invalidate();
    validate();
    repaint();
  }

  @Override
  public void responseFailed(String message) {
    // Only the title changes here; done and the panel keep their current state.
    setTitle(strRes.getString("ui.service.not.responding"));
  }

  @Override
  public void missing() {
    // A task that can't be found is treated as finished and failed, so closing acts as OK.
    done = true;
    ui.failed();
    setTitle(strRes.getString("ui.backup.task.not.found"));
    invalidate();
    validate();
    repaint();
  }

}
