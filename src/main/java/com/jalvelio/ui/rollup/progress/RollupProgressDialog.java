/*
 * Modal dialog that shows a rollup task's progress and outcome. Its UI callbacks and the
 * window-close button lead into a small set of actions that call the controller. The controller
 * drives the lifecycle methods, which update the embedded UI and the title. A done flag decides
 * what closing means. After a terminal outcome it finishes like OK; while the task runs it asks
 * the controller to hide.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.ProgressUICallback;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class RollupProgressDialog extends JDialog implements RollupProgressView {

	private final RollupProgressUI ui;
	private final StringResource strRes;
	/**
	 * True after completed, failed, cancelled or missing; false after started or progress;
	 * responseFailed leaves it unchanged.
	 */
	private boolean done;
	private RollupProgressController controller;

	public RollupProgressDialog(JFrame owner, Icon issueIcon, StringResource strRes, UiStyles styles, ByteSizeFormatter byteSizeFormatter,
			ByteSpeedFormatter byteSpeedFormatter, CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
		super(owner, true);
		this.strRes = strRes;
		// The window's close button is routed to close() by the listener below instead of
		// disposing the dialog mid-task.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		ProgressUICallback callback = new ProgressUICallback() {
			@Override
			public void cancel() {
				RollupProgressDialog.this.cancel();
			}

			@Override
			public void hide() {
				RollupProgressDialog.this.close();
			}

			@Override
			public void ok() {
				RollupProgressDialog.this.ok();
			}

			@Override
			public void viewLogs() {
				RollupProgressDialog.this.viewLogs();
			}
		};
		ui = new RollupProgressUI(issueIcon, strRes, styles, byteSizeFormatter, byteSpeedFormatter, compactElapsedTimeFormatter);
		ui.init(callback);
		setContentPane(ui.getContent());
		pack();
		// Locks the minimum size to the packed size so the user cannot shrink the layout.
		setMinimumSize(getSize());
		setLocationRelativeTo(owner);
		setTitle(strRes.getString("localcopy.dialog.title"));

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				RollupProgressDialog.this.close();
			}
		});
	}

	public void setController(RollupProgressController controller) {
		this.controller = controller;
	}

	private void ok() {
		setVisible(false);
		// Hides the dialog first, then tells the controller the task is finished.
		controller.done();
	}

	private void cancel() {
		controller.cancelTask();
	}

	/**
	 * For example, after completed the flag is true, so closing hides the dialog and calls
	 * controller.done(); during progress it only asks the controller to hide, and this method does
	 * not hide the dialog itself.
	 */
	private void close() {
		if (done) {
			ok();
		} else {
			controller.hide();
		}
	}

	private void viewLogs() {
		setVisible(false);
		controller.viewLogs();
	}

	@Override
	public void started() {
		done = false;
		// The reset UI can change size, so the dialog is laid out and packed again before it is
		// shown.
		ui.reset();
		setTitle(strRes.getString("localcopy.dialog.title"));
		invalidate();
		validate();
		repaint();
		pack();
		setMinimumSize(getSize());
		// Need to update location once the UI has expanded to its final size.
		setLocationRelativeTo(getOwner());
		// On a modal dialog this blocks the calling thread until the dialog is hidden.
		setVisible(true);
	}

	@Override
	public void progress(RollupProgress progress) {
		done = false;
		// Restores the normal title, which responseFailed may have replaced.
		setTitle(this.strRes.getString("localcopy.dialog.title"));
		ui.progress(progress);
	}

	@Override
	public void completed(RollupSuccess success) {
		done = true;
		ui.completed(success);
		setTitle(this.strRes.getString("localcopy.rollup.completed.dialog.title"));
		invalidate();
		validate();
		repaint();
	}

	@Override
	public void failed(TaskErrorResult failure) {
		done = true;
		ui.failed();
		setTitle(this.strRes.getString("localcopy.rollup.failed.dialog.title"));
		invalidate();
		validate();
		repaint();
	}

	@Override
	public void cancelled() {
		done = true;
		ui.cancelled();
		// Cancellation reuses the failure title.
		setTitle(this.strRes.getString("localcopy.rollup.failed.dialog.title"));
		invalidate();
		validate();
		repaint();
	}

	@Override
	public void responseFailed(String message) {
		// Only the title changes; the done flag and the UI stay as they were, so the task is still
		// treated as running.
		setTitle(this.strRes.getString("localcopy.rollup.service.not.responding.dialog.title"));
	}

	@Override
	public void missing() {
		// A missing task is treated like a failure but with its own title.
		done = true;
		ui.failed();
		setTitle(this.strRes.getString("localcopy.rollup.task.not.found.dialog.title"));
		invalidate();
		validate();
		repaint();
	}
}
