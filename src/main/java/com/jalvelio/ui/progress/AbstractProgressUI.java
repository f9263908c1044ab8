/*
 * Lays out a progress screen: a colored circle with size, speed and elapsed time, a status line
 * under it, a detail panel built by a subclass, and a row of buttons. The constructor only creates
 * the widgets. init must then be called once with a callback to assemble the panels and wire the
 * buttons, and getContent refuses to return the panel before that. Subclasses feed in updates
 * through the protected update methods, call reset before a new run, and end the run with
 * cancelled or failed, which swap the running buttons for OK and logs; the cancel button's enabled
 * flag also records whether the user asked to cancel.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractProgressUI {

	protected static final String SINGLE_SPACE = " ";
	/*
	 * formatters
	 */
	protected final DecimalFormat decimalFormat = new DecimalFormat();
	/**
	 * Turns elapsed seconds into the short text shown in the circle.
	 */
	protected final CompactElapsedTimeFormatter compactElapsedTimeFormatter;

	/*
	 * panel
	 */

	protected static final Color MASTER_COLOR = new Color(85, 192, 245);
	protected final JPanel content;

	/*
	 * details
	 */
	protected final JPanel detail = new JPanel();
	protected final JLabel sizeLabel = new JLabel();
	protected final JLabel speedLabel = new JLabel();
	protected final JLabel masterElapsedLabel = new JLabel();
	protected final JLabel masterStatusLabel = new JLabel();
	/**
	 * Default status text, kept apart from the label so showProgressStatusString can fall back to
	 * it when it is given an empty status.
	 */
	protected String masterStatusLabelText;
	protected final JLabel detailHeadingLabel = new JLabel();
	protected final JLabel detailStartedLabel = new JLabel();
	protected final JTextField detailFilesLabel = new JTextField();
	/**
	 * Bars for single mounts, created by addMountProgressPanels and hidden as a group by
	 * hideProgressForMounts.
	 */
	protected final List<MountProgressUI> progressPanels = new ArrayList<MountProgressUI>();

	/*
	 * buttons
	 */
	protected final JButton okButton;
	protected final JButton hideButton;
	protected final JButton cancelButton;
	protected final JButton logsButton;

	/*
	 * state
	 */
	protected boolean reset;

	protected StringResource strRes;

	private final UiStyles styles;

	/**
	 * Decides whether reset shows the cancel button at all.
	 */
	private final boolean allowCancel;

	private boolean initialized;

	public AbstractProgressUI(Icon issueIcon, boolean allowCancel, StringResource strRes, UiStyles styles,
			CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
		this.styles = styles;
		this.allowCancel = allowCancel;

		this.strRes = strRes;
		this.logsButton = new JButton(issueIcon);
		this.okButton = new JButton(strRes.getString("ui.text.ok"));
		this.hideButton = new JButton(strRes.getString("ui.text.hide"));
		this.cancelButton = new JButton(strRes.getString("ui.text.cancel"));
		this.compactElapsedTimeFormatter = compactElapsedTimeFormatter;
		// Two columns: the master circle keeps its minimum width, and the detail panel gets at
		// least 300 pixels.
		content = new JPanel(new MigLayout("fillx", "[min!][300::]"));

	}

	public void init(ProgressUICallback callback) {
		final JPanel master = createMaster();
		final JPanel detail = createDetail();
		final JPanel buttons = createButtons();
		// The master and detail panels share the first row; the buttons then span the whole next
		// row.
		content.add(master, "alignx center");
		content.add(detail, "aligny top, growx, wrap");
		content.add(buttons, "align right, span");

		build(callback);
		// Set only after the listeners are attached, so getContent never hands out a panel whose
		// buttons are not yet wired.
		initialized = true;
	}

	private void build(ProgressUICallback callback) {
		hideButton.addActionListener(e -> callback.hide());
		// Cancelling shows the cancelling status and disables the button at once, which blocks a
		// second cancel and lets failed later tell a cancel from a real failure.
		cancelButton.addActionListener(e -> {
			setMasterStatusLabelText(strRes.getString("ui.progress.cancelling"));
			cancelButton.setEnabled(false);
			callback.cancel();
		});
		okButton.addActionListener(e -> callback.ok());
		logsButton.addActionListener(e -> callback.viewLogs());
	}

	private void setMasterStatusLabelText(String text) {
		// Keeps the remembered default and the visible label in step.
		masterStatusLabelText = text;
		masterStatusLabel.setText(text);
	}

	protected void addMountProgressPanels() {
		// Adds four mount bars to the detail panel, all hidden until a subclass shows one.
		for (int i = 0; i < 4; i++) {
			final MountProgressUI ui = new MountProgressUI(MASTER_COLOR);
			ui.setVisible(false);
			detail.add(ui.getContent(), "growx, span, wrap");
			progressPanels.add(ui);
		}
	}

	protected void updateLogsButton(long issueCount, boolean completed) {
		// When there are issues the logs button appears, but it can be clicked only once the run
		// has completed; with no issues it is hidden and disabled.
		if (issueCount > 0) {
			logsButton.setVisible(true);
			logsButton.setEnabled(completed);
		} else {
			logsButton.setVisible(false);
			logsButton.setEnabled(false);
		}
	}

	protected void updateDetailsLabels(long fileCount, long started) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat();
		// A start time of 0 means the task has not started yet, so the heading says starting and
		// the date label holds a single space, which keeps its height in the layout.
		if (started == 0L) {
			detailHeadingLabel.setText(strRes.getString("ui.progress.starting"));
			detailStartedLabel.setText(SINGLE_SPACE);
		} else {
			detailHeadingLabel.setText(strRes.getString("ui.progress.started"));
			detailStartedLabel.setText(dateFormat.format(new Date(started)));
		}
		detailFilesLabel.setText(decimalFormat.format(fileCount));
	}

	protected void updateMasterLabels(long elapsed, int statusLength) {
		// Elapsed arrives in milliseconds and is cut to whole seconds; for example, 65400 becomes
		// 65.
		masterElapsedLabel.setText(compactElapsedTimeFormatter.format((int) (elapsed / 1000)));
		// Once cancel has been pressed the button is disabled and the cancelling text must stay,
		// so the processing status is skipped.
		if (cancelButton.isEnabled()) {
			// When another status string is showing, only the remembered default changes, and the
			// label keeps that text until showProgressStatusString falls back to the default.
			if (statusLength > 0) {
				// status is changed by others
				masterStatusLabelText = strRes.getString("ui.progress.processing");
			} else {
				setMasterStatusLabelText(strRes.getString("ui.progress.processing"));
			}
		}
	}

	public abstract JPanel createDetail();

	private JPanel createMaster() {

		final Font normalFont = styles.getProgressNormalFont();
		final Font largestFont = styles.getProgressLargestFont();
		final Font largerFont = styles.getProgressLargerFont();
		final Font smallerFont = styles.getProgressSmallerFont();

		// master progress circle
		sizeLabel.setFont(largestFont);
		masterElapsedLabel.setFont(largerFont);
		masterStatusLabel.setFont(largestFont);
		speedLabel.setFont(normalFont);
		// Single-space labels in the circle reserve rows above and below the figures, so the text
		// stack keeps its shape while it is empty.
		final JLabel reservedBot1 = new JLabel(SINGLE_SPACE);
		reservedBot1.setFont(normalFont);
		final JLabel reservedTop0 = new JLabel(SINGLE_SPACE);
		final JLabel reservedBot0 = new JLabel(SINGLE_SPACE);
		reservedTop0.setFont(smallerFont);
		reservedBot0.setFont(smallerFont);

		final JPanel circle = new ProgressCirclePanel(MASTER_COLOR);
		circle.setOpaque(false);
		circle.add(reservedTop0);
		circle.add(sizeLabel);
		circle.add(speedLabel);
		circle.add(masterElapsedLabel);
		circle.add(reservedBot1);
		circle.add(reservedBot0);

		final JPanel master = new JPanel(new MigLayout("wrap, fill"));
		master.add(circle, "alignx center");
		master.add(masterStatusLabel, "alignx center");

		reservedTop0.setForeground(Color.WHITE);
		sizeLabel.setForeground(Color.WHITE);
		speedLabel.setForeground(Color.WHITE);
		masterElapsedLabel.setForeground(MASTER_COLOR);
		reservedBot1.setForeground(MASTER_COLOR);
		reservedBot0.setForeground(MASTER_COLOR);
		masterStatusLabel.setForeground(MASTER_COLOR);
		return master;
	}

	private JPanel createButtons() {
		final JPanel buttons = new JPanel(new MigLayout("insets 0, fill"));
		// hidemode 3 frees the room of hidden buttons, so only the buttons visible in the current
		// state take up space.
		buttons.add(okButton, "hidemode 3, align right");
		buttons.add(hideButton, "hidemode 3, align right");
		buttons.add(cancelButton, "hidemode 3, align right");

		return buttons;
	}

	public Container getContent() {
		// Throws IllegalStateException until init has finished.
		Preconditions.checkState(initialized, "not yet initialized");
		return content;
	}

	protected void hideProgressForMounts() {
		for (MountProgressUI ui : progressPanels) {
			hideProgressForMount(ui);
		}
	}

	protected void hideProgressForMount(MountProgressUI ui) {
		ui.setVisible(false);
		// A blank text at zero of 100 leaves the bar determinate and empty for its next use.
		ui.setProgress(" ", 0, 100);
	}

	protected void showProgressStatusString(String statusString) {
		// A non-empty status from the caller is shown in upper case; an empty one brings back the
		// remembered default, such as processing.
		if (statusString.length() > 0) {
			masterStatusLabel.setText(statusString.toUpperCase());
		} else {
			masterStatusLabel.setText(masterStatusLabelText);
		}
	}

	/**
	 * Returns the screen to the running state: OK hidden, hide shown, cancel enabled but shown
	 * only if allowCancel, logs hidden, labels back to their starting texts and every mount bar
	 * hidden.
	 */
	protected void reset() {
		okButton.setVisible(false);
		hideButton.setVisible(true);
		cancelButton.setEnabled(true);
		cancelButton.setVisible(allowCancel);
		logsButton.setVisible(false);
		logsButton.setEnabled(false);

		sizeLabel.setText(strRes.getString("ui.text.size"));
		speedLabel.setText(strRes.getString("ui.text.speed"));
		masterElapsedLabel.setText(compactElapsedTimeFormatter.format(0));
		setMasterStatusLabelText(strRes.getString("ui.progress.preparing"));
		detailHeadingLabel.setText(SINGLE_SPACE);
		detailStartedLabel.setText(SINGLE_SPACE);
		detailFilesLabel.setText(strRes.getString("ui.text.zero"));
		hideProgressForMounts();

		reset = true;
	}

	public void cancelled() {
		updateButtons();
		setMasterStatusLabelText(strRes.getString("ui.progress.cancelled"));
	}

	public void failed() {
		updateButtons();
		// updateButtons does not touch the enabled flag, so a disabled cancel button here means
		// the user pressed cancel before the failure, and the run is reported as cancelled.
		if (!cancelButton.isEnabled()) {
			// cancelled
			setMasterStatusLabelText(strRes.getString("ui.progress.cancelled"));
		} else {
			// failed
			setMasterStatusLabelText(strRes.getString("ui.progress.failed"));
		}
	}

	private void updateButtons() {
		// Finished state: OK replaces hide and cancel, and the logs button is shown, enabled and
		// focused whatever the issue count.
		okButton.setVisible(true);
		hideButton.setVisible(false);
		cancelButton.setVisible(false);
		logsButton.setVisible(true);
		logsButton.setEnabled(true);
		logsButton.grabFocus();
	}
}
