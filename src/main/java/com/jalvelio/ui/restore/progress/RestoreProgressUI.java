/*
 * Content of the restore progress dialog, built on AbstractProgressUI. It adds folder and file
 * counts and one progress row per active mount. progress() sums the per-mount counters, feeds the
 * bytes written into a ProgressTracker for the speed, updates the inherited labels and shows rows
 * for active mounts in mount-point order, reusing rows already created. completed() computes final
 * totals and the average speed from the success and swaps the hide and cancel buttons for OK.
 * reset() must run before each task so the speed tracker and folder count start fresh.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.RestoreMountExecutionProgress;
import com.jalvelio.dto.tasks.RestoreMountProgress;
import com.jalvelio.dto.tasks.RestoreMountSuccess;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.MountProgressUI;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class RestoreProgressUI extends AbstractProgressUI {

    /**
     * Read-only field for the folder count; the file count field is inherited.
     */
    private final JTextField detailFoldersLabel = new JTextField();
    private final ByteSizeFormatter byteSizeFormatter;
    private final ByteSpeedFormatter byteSpeedFormatter;
    /**
     * Created on the first report with bytes written and dropped by reset(), so one task's speed
     * never mixes with another's.
     */
    private ProgressTracker tracker;

    RestoreProgressUI(Icon issueIcon,
                      StringResource strRes,
                      UiStyles styles,
                      ByteSizeFormatter byteSizeFormatter,
                      ByteSpeedFormatter byteSpeedFormatter,
                      CompactElapsedTimeFormatter compactElapsedTimeFormatter) {
        super(issueIcon, true, strRes, styles, compactElapsedTimeFormatter);

        this.byteSizeFormatter = byteSizeFormatter;
        this.byteSpeedFormatter = byteSpeedFormatter;
    }

    private void setMasterStatusLabelText(String text) {
        // Keeps the inherited text field and the visible label in step.
        this.masterStatusLabelText = text;
        this.masterStatusLabel.setText(text);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public JPanel createDetail() {
        detailFoldersLabel.setEditable(false);
        detailFilesLabel.setEditable(false);
        // A ten-digit sample sets the field's minimum width, so large counts fit without the field
        // resizing; the sample is overwritten when counts are shown.
        detailFilesLabel.setText("1,000,000,000");
        detailFilesLabel.revalidate();
        detailFilesLabel.setMinimumSize(detailFilesLabel.getPreferredSize());

        logsButton.setBorderPainted(false);
        logsButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The two "sg" columns form a size group, so the folders and files columns share one
        // width, and "push" sends the last column to the right.
        detail.setLayout(new MigLayout("insets 0 10 0 0, fillx", "[sg][sg]push[]"));

        JPanel headingPanel = new JPanel(new MigLayout("insets 0 0 5 0, fillx", "[][]push[]"));
        headingPanel.add(detailHeadingLabel, "gapafter 10");
        headingPanel.add(detailStartedLabel);
        headingPanel.add(logsButton);
        detail.add(headingPanel, "growx, span, wrap");

        // Labels
        JLabel foldersHeadingLabel = new JLabel(strRes.getString("ui.label.folders"));
        JLabel filesHeadingLabel = new JLabel(strRes.getString("ui.label.files"));

        foldersHeadingLabel.setForeground(Color.GRAY);
        filesHeadingLabel.setForeground(Color.GRAY);

        detail.add(foldersHeadingLabel);
        detail.add(filesHeadingLabel, "wrap");
        detail.add(detailFoldersLabel, "growx, gapright 10");
        detail.add(detailFilesLabel, "growx, wrap");

        // mount progress panels
        addMountProgressPanels();

        return detail;
    }

    private void updateDetailsLabels(long folderCount,
                                     long fileCount,
                                     long started) {
        // The base class writes the file count and start time; only the folder count is written
        // here.
        super.updateDetailsLabels(fileCount, started);
        detailFoldersLabel.setText(decimalFormat.format(folderCount));
    }

    @Override
    public void reset() {
        // Drops the tracker before the base reset, so the next task's first written bytes start a
        // new speed measurement.
        detailFoldersLabel.setText(strRes.getString("ui.text.zero"));
        tracker = null;
        super.reset();
    }

    public void progress(RestoreProgress progress) {
        long dataSize = 0;
        long folderCount = 0;
        long fileCount = 0;
        // The issue total starts from the task-level count and adds each mount's errors, warnings
        // and skipped items, links and nodes. Files count items plus links; folders count nodes.
        // For example, mounts with 10 items and 2 links, and 5 items and 0 links, give 17 files.
        long issueCount = progress.getIssueCount();

        for (RestoreMountProgress mount : progress.getMounts()) {
            RestoreMountExecutionProgress execution = mount.getExecution();
            dataSize += execution.getTotalWritten();
            fileCount += execution.getItemCount() + execution.getLinkCount();
            folderCount += execution.getNodeCount();
            issueCount += execution.getErrorCount() + execution.getWarningCount() + execution.getSkippedItemCount() + execution.getSkippedLinkCount() + execution.getSkippedNodeCount();
        }

        // Only the first report after a reset moves focus to the hide button.
        if (reset) {
            reset = false;
            hideButton.grabFocus();
        }

        updateLogsButton(issueCount, false);

        String speedText;
        double speed = Double.NaN;
        // Speed is measured only once some bytes have been written. Until then it stays NaN, and
        // the placeholder speed text is shown.
        if (dataSize > 0) {
            if (tracker == null) {
                tracker = new ProgressTracker();
            }

            tracker.record(dataSize);
            speed = tracker.getSpeed();
        }
        String sizeText = byteSizeFormatter.format(dataSize);

        if (Double.isNaN(speed)) {
            speedText = strRes.getString("ui.text.speed");
        } else {
            // The speed is truncated to whole bytes per second for the formatter.
            speedText = byteSpeedFormatter.format((long) speed);
        }
        String statusString = Strings.nullToEmpty(progress.getStatusString());
        showProgressStatusString(statusString);
        sizeLabel.setText(sizeText);
        speedLabel.setText(speedText);

        updateMasterLabels(progress.getElapsed(), statusString.length());
        updateDetailsLabels(folderCount, fileCount, progress.getStarted());

        // Rows follow the mount-point order, so they keep a stable order across updates whatever
        // order the report lists the mounts in. sortedCopy leaves the report's list as it is.
        List<RestoreMountProgress> ordered = new Ordering<RestoreMountProgress>() {
            @Override
            public int compare(RestoreMountProgress left, RestoreMountProgress right) {
                return left.getMountPoint().compareTo(right.getMountPoint());
            }
        }.sortedCopy(progress.getMounts());

        int index = 0;
        for (RestoreMountProgress mount : ordered) {
            // Only active mounts get a row. index counts the rows used so far.
            if (mount.getStatus() != TaskStatusType.ACTIVE) {
                continue;
            }

            MountProgressUI ui;
            // The row pool grows by one whenever there are more active mounts than rows. Rows are
            // reused across updates and not removed here, and "hidemode 3" makes a hidden row take
            // no space.
            if (index == progressPanels.size()) {
                ui = new MountProgressUI(MASTER_COLOR);
                detail.add(ui.getContent(), "hidemode 3, span, wrap");
                progressPanels.add(ui);
            }

            ui = progressPanels.get(index);

            // With no current size there is no item to show, so a blank name and 0 of 1 avoid a
            // zero-width range.
            if (mount.getExecution().getCurrentSize() == 0) {
                ui.setProgress(" ", 0, 1);
            } else {
                ui.setProgress(
                        mount.getExecution().getCurrentName(),
                        mount.getExecution().getCurrentPosition(),
                        mount.getExecution().getCurrentSize());
            }
            ui.setVisible(true);
            index++;
        }

        // Hides any leftover rows. For example, three rows and two active mounts hide the row at
        // index 2.
        for (int i = index; i < progressPanels.size(); ++i) {
            hideProgressForMount(progressPanels.get(i));
        }
    }

    public void completed(RestoreSuccess success) {
        // Completion replaces the hide and cancel buttons with OK.
        okButton.setVisible(true);

        hideButton.setVisible(false);
        cancelButton.setVisible(false);

        long dataSize = 0;
        long folderCount = 0;
        long fileCount = 0;
        long issueCount = success.getIssueCount();

        for (RestoreMountSuccess mount : success.getMounts()) {
            // Final totals use each mount's total size, while live progress used the bytes written
            // so far.
            dataSize += mount.getTotalSize();
            fileCount += mount.getItemCount() + mount.getLinkCount();
            folderCount += mount.getNodeCount();
            issueCount += mount.getErrorCount() + mount.getWarningCount() + mount.getSkippedItemCount() + mount.getSkippedLinkCount() + mount.getSkippedNodeCount();
        }

        updateLogsButton(issueCount, true);
        hideProgressForMounts();

        String dataSizeText = byteSizeFormatter.format(dataSize);
        // Average speed is bytes over the duration in seconds, with at least one second. For
        // example, 10,000,000 bytes in 4,000 ms gives 2,500,000; in 500 ms the divisor is 1.0,
        // giving 10,000,000.
        String dataSpeedText = byteSpeedFormatter.format(
                Math.round(dataSize / (Math.max(1.0, success.getDuration() / 1_000.0))));

        sizeLabel.setText(dataSizeText);
        speedLabel.setText(dataSpeedText);

        // The elapsed text uses whole seconds; the milliseconds are truncated.
        String duration = compactElapsedTimeFormatter.format((int) (success.getDuration() / 1_000));
        masterElapsedLabel.setText(duration);

        // The status changes to completed only while the cancel button is still enabled; otherwise
        // the existing status text stays.
        if (cancelButton.isEnabled()) {
            setMasterStatusLabelText(strRes.getString("ui.progress.completed"));
        }

        // Uses the default locale's date and time pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        detailHeadingLabel.setText(strRes.getString("ui.progress.started"));
        detailStartedLabel.setText(dateFormat.format(new Date(success.getStarted())));
        detailFilesLabel.setText(decimalFormat.format(fileCount));
        detailFoldersLabel.setText(decimalFormat.format(folderCount));
    }

    @Override
    public void cancelled() {
        // Mount rows are hidden before the base class shows the cancelled or failed state.
        hideProgressForMounts();
        super.cancelled();
    }

    @Override
    public void failed() {
        hideProgressForMounts();
        super.failed();
    }
}
