/*
 * Shows a rollup task's progress in a Swing panel, driven by repeated progress() calls and ended
 * by completed(), cancelled() or failed(). Each progress() call sums the per-mount selection and
 * execution figures into run totals. It feeds the processed byte count to a ProgressTracker,
 * created when first needed, to get a speed, and it drives one shared MountProgressUI bar.
 * completed() replaces the live figures with final totals and an average speed worked out from the
 * duration. reset() drops the tracker, so speed measurement starts over for the next run.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.RollupMountExecutionProgress;
import com.jalvelio.dto.tasks.RollupMountProgress;
import com.jalvelio.dto.tasks.RollupMountSelectionProgress;
import com.jalvelio.dto.tasks.RollupMountSuccess;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.MountProgressUI;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * This is the UI for progression of Rollup items
 *
 */
class RollupProgressUI extends AbstractProgressUI {
	private final ByteSizeFormatter byteSizeFormatter;
	private final ByteSpeedFormatter byteSpeedFormatter;

	/**
	 * Created on the first progress() call with processed bytes above zero, and set back to null
	 * by reset(), so the speed only reflects the current run.
	 */
	private ProgressTracker tracker;

	RollupProgressUI(final Icon issueIcon, final StringResource strRes, final UiStyles styles,
			final ByteSizeFormatter byteSizeFormatter, final ByteSpeedFormatter byteSpeedFormatter,
			final CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
		super(issueIcon, true, strRes, styles, compactElapsedTimeFormatter);
		this.byteSizeFormatter = byteSizeFormatter;
		this.byteSpeedFormatter = byteSpeedFormatter;
	}

	/**
	 * Keeps the cached masterStatusLabelText field in step with the label, so code reading the
	 * field sees the text that is shown.
	 */
	private void setMasterStatusLabelText(final String text) {
		this.masterStatusLabelText = text;
		this.masterStatusLabel.setText(text);
	}

	@Override
	public JPanel createDetail() {
		// size the files label to fit a large count
		this.detailFilesLabel.setEditable(false);
		this.detailFilesLabel.setText("1,000,000,000");
		this.detailFilesLabel.revalidate();
		// The placeholder is overwritten by real counts later, but the minimum size taken from it
		// stays, so the label does not shrink when short counts are shown.
		this.detailFilesLabel.setMinimumSize(this.detailFilesLabel.getPreferredSize());

		this.logsButton.setBorderPainted(false);
		this.logsButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The two "sg" columns share a size group and get equal widths; "push" moves the third
		// column to the right edge.
		this.detail.setLayout(new MigLayout("insets 0 10 0 0, fillx", "[sg][sg]push[]"));
		final JPanel headingPanel = new JPanel(new MigLayout("insets 0 0 5 0, fillx", "[][]push[]"));

		headingPanel.add(this.detailHeadingLabel, "gapafter 10");
		headingPanel.add(this.detailStartedLabel);
		headingPanel.add(this.logsButton);
		this.detail.add(headingPanel, "growx, span, wrap");

		final JLabel filesHeadingLabel = new JLabel(this.strRes.getString("ui.label.files"));

		filesHeadingLabel.setForeground(Color.GRAY);
		this.detail.add(filesHeadingLabel, "wrap");
		this.detail.add(this.detailFilesLabel, "growx, gapright 10, wrap");

		// Runs after the heading and files rows are added, so the mount panels sit below them.
		addMountProgressPanels();
		return this.detail;
	}

	@Override
	public void reset() {
		this.tracker = null;
		super.reset();
	}

	public void progress(final RollupProgress progress) {
		// Totals are recomputed from zero on each call, so every update is a full snapshot rather
		// than an increment.
		long totalItemCount = 0;
		long totalDataSize = 0;

		long dataSize = 0;
		long itemCount = 0;
		final long issueCount = progress.getIssueCount();
		long errorSize = 0;

		for (final RollupMountProgress mount : progress.getMounts()) {
			final RollupMountSelectionProgress selection = mount.getSelection();

			totalItemCount += selection.getItemCount();
			totalDataSize += selection.getTotalSize();

			final RollupMountExecutionProgress execution = mount.getExecution();

			dataSize += execution.getTotalSize();
			itemCount += execution.getItemCount();
			// Bytes of failed items are counted towards the bar, so errors do not leave it short:
			// 600 processed plus 400 errored of 1,000 selected fills it.
			errorSize += execution.getErrorTotalUnprocessedSize();
		}

		// Only the first update after a reset moves focus to the hide button; clearing the flag
		// stops later updates from stealing focus.
		if (this.reset) {
			this.reset = false;
			this.hideButton.grabFocus();
		}
		updateLogsButton(issueCount, false);

		double speed = Double.NaN;

		// Speed stays NaN until some bytes are processed, which selects the placeholder text below
		// instead of showing a speed of zero.
		if (dataSize > 0) {
			if (this.tracker == null) {
				this.tracker = new ProgressTracker();
			}
			this.tracker.record(dataSize);
			speed = this.tracker.getSpeed();
		}

		final String sizeText = this.byteSizeFormatter.format(dataSize);
		String speedText;

		if (Double.isNaN(speed)) {
			speedText = this.strRes.getString("ui.text.speed");
		} else {
			// The cast drops any fractional bytes per second.
			speedText = this.byteSpeedFormatter.format((long) speed);
		}

		showProgressStatusString(progress.getStatusString());

		this.sizeLabel.setText(sizeText);
		this.speedLabel.setText(speedText);

		updateMasterLabels(progress.getElapsed(), progress.getStatusString().length());

		updateDetailsLabels(itemCount, progress.getStarted());

		// The bar is created once and reused by later updates, which is why index 0 is read below.
		if (this.progressPanels.isEmpty()) {
			final MountProgressUI ui = new MountProgressUI(AbstractProgressUI.MASTER_COLOR);

			this.detail.add(ui.getContent(), "hidemode 3, span, wrap");
			this.progressPanels.add(ui);
		}

		final MountProgressUI ui = this.progressPanels.get(0);

		// With no selected items the bar gets 0 of 1, so its maximum is never zero.
		if (totalItemCount == 0) {
			ui.setProgress(" ", 0, 1);
		} else {
			ui.setProgress(" ", dataSize + errorSize, totalDataSize);
		}

		ui.setVisible(true);
	}

	@Override
	public void cancelled() {
		hideProgressForMounts();
		super.cancelled();
	}

	@Override
	public void failed() {
		hideProgressForMounts();
		super.failed();
	}

	public void completed(final RollupSuccess success) {
		this.okButton.setVisible(true);
		this.hideButton.setVisible(false);
		this.cancelButton.setVisible(false);

		long dataSize = 0;
		long itemCount = 0;
		long issueCount = success.getIssueCount();

		for (final RollupMountSuccess mount : success.getMounts()) {
			dataSize += mount.getTotalSize();
			itemCount += mount.getItemCount();
			// Errored items from each mount are added to the task's issue count, so the logs
			// button reflects them.
			issueCount += mount.getErrorItemCount();
		}

		updateLogsButton(issueCount, true);
		hideProgressForMounts();

		final String dataSizeText = this.byteSizeFormatter.format(dataSize);
		final String dataSpeedText = this.byteSpeedFormatter
				.format(Math.round(dataSize / Math.max(1.0, success.getDuration() / 1000.0)));

		this.sizeLabel.setText(dataSizeText);
		this.speedLabel.setText(dataSpeedText);

		// Milliseconds become whole seconds by truncation: 1,999 ms shows as 1 second.
		final String duration = this.compactElapsedTimeFormatter.format((int) (success.getDuration() / 1000));

		this.masterElapsedLabel.setText(duration);
		setMasterStatusLabelText(this.strRes.getString("ui.progress.completed"));

		// Uses the default pattern and locale for the start time.
		final SimpleDateFormat dateFormat = new SimpleDateFormat();

		this.detailHeadingLabel.setText(this.strRes.getString("ui.progress.started"));
		this.detailStartedLabel.setText(dateFormat.format(new Date(success.getStarted())));
		this.detailFilesLabel.setText(decimalFormat.format(itemCount));
	}
}
