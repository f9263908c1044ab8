/*
 * Builds and updates the backup progress panel on top of the shared progress UI. It shows
 * processed and sent byte totals and speeds, file and folder counts, issue counts, one row per
 * active mount, and a throttle panel. createDetail lays out the fields, and reset clears them
 * before each run. progress() sums per-mount counters from each update and feeds the running byte
 * totals into two ProgressTrackers to get speeds. completed() recomputes final totals from the
 * processing and finalization stages and derives average speeds from the run's duration. The
 * throttle heading button is enabled only while an update reports a throttle that isn't profiled.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.format.ByteSpeedFormatter;
import com.jalvelio.common.format.CompactElapsedTimeFormatter;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.jalvelio.dto.tasks.BackupMountProgress;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.shared.progress.ProgressTracker;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.progress.AbstractProgressUI;
import com.jalvelio.ui.progress.MountProgressUI;
import com.jalvelio.ui.progress.throttle.BackupThrottleController;
import com.jalvelio.ui.progress.throttle.ThrottleUi;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.awt.Color;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

class BackupProgressUI extends AbstractProgressUI
{
  /**
   * Detail fields for sent size, sent speed and folders; the files field and the other shared
   * labels come from the base class.
   */
  private final JTextField detailSentSizeLabel  = new JTextField();
  private final JTextField detailSentSpeedLabel = new JTextField();
  private final JTextField detailFoldersLabel   = new JTextField();

  private final ByteSizeFormatter byteSizeFormatter;
  private final ByteSpeedFormatter byteSpeedFormatter;
  private final ThrottleUi throttleUi;
  private final BackupThrottleController throttleController;
  /**
   * The sent speed heading: while the backup's session runs, it opens the throttle panel.
   */
  private final JButton throttleButton = new JButton();

  /**
   * Created on the first positive byte total and dropped by reset, so speeds are measured within a
   * single run only.
   */
  private ProgressTracker processedTracker;
  private ProgressTracker sentTracker;

  BackupProgressUI(Icon issueIcon,
                   StringResource strRes,
                   UiStyles styles,
                   ByteSizeFormatter byteSizeFormatter,
                   ByteSpeedFormatter byteSpeedFormatter,
                   CompactElapsedTimeFormatter compactElapsedTimeFormatter,
                   ThrottleUi throttleUi,
                   BackupThrottleController throttleController)
  {
    super(issueIcon, true, strRes, styles, compactElapsedTimeFormatter);
    this.byteSizeFormatter = byteSizeFormatter;
    this.byteSpeedFormatter = byteSpeedFormatter;
    this.throttleUi = throttleUi;
    this.throttleController = throttleController;
  }

  /**
   * Keeps the base class's stored status text in step with the visible label.
   */
  private void setMasterStatusLabelText(String text) {
    masterStatusLabelText = text;
    masterStatusLabel.setText(text);
  }

  @Override
  public void showProgressStatusString(String statusString) {
    // Once cancel is disabled, incoming status strings are ignored and the current status text
    // stays.
    if (!cancelButton.isEnabled()) {
        return;
    }
    super.showProgressStatusString(statusString);
  }

  @Override
  public JPanel createDetail() {
    detailFoldersLabel.setEditable(false);
    detailFilesLabel.setEditable(false);
    detailSentSizeLabel.setEditable(false);
    detailSentSpeedLabel.setEditable(false);

    // A ten-digit sample value fixes the minimum width of the files field, so large counts fit
    // later without resizing.
    detailFilesLabel.setText("1,000,000,000");
    detailFilesLabel.revalidate();
    detailFilesLabel.setMinimumSize(detailFilesLabel.getPreferredSize());

    logsButton.setBorderPainted(false);
    logsButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    // The four columns in one size group get equal widths for folders, files, sent size and sent
    // speed; the fifth column sits after the push.
    detail.setLayout(new MigLayout("insets 0 10 0 0, fillx", "[sg][sg][sg][sg]push[]"));

    // heading panel
    JPanel headingPanel = new JPanel(new MigLayout("insets 0 0 5 0, fillx", "[][]push[]"));
    headingPanel.add(detailHeadingLabel, "gapafter 10");
    headingPanel.add(detailStartedLabel);
    headingPanel.add(logsButton);
    detail.add(headingPanel, "growx, span, wrap");

    // heading labels
    JLabel foldersHeadingLabel = new JLabel(strRes.getString("ui.label.folders"));
    JLabel filesHeadingLabel = new JLabel(strRes.getString("ui.label.files"));
    JLabel sentSizeHeadingLabel = new JLabel(strRes.getString("ui.label.sent.size"));
    throttleButton.setText(strRes.getString("ui.label.sent.speed"));
    throttleButton.setToolTipText(strRes.getString("ui.throttleui.set.network.limit.to"));
    throttleButton.setBorder(BorderFactory.createEmptyBorder());
    throttleButton.setContentAreaFilled(false);
    throttleButton.setEnabled(false);
    // Showing the throttle panel changes its height, so the enclosing window is repacked to fit.
    throttleButton.addActionListener(e -> {
      throttleController.show();
      SwingUtilities.getWindowAncestor(detail).pack();
    });
    throttleUi.addThrottleEventListener(() -> SwingUtilities.getWindowAncestor(detail).pack());
    foldersHeadingLabel.setForeground(Color.GRAY);
    filesHeadingLabel.setForeground(Color.GRAY);
    sentSizeHeadingLabel.setForeground(Color.GRAY);
    detail.add(foldersHeadingLabel);
    detail.add(filesHeadingLabel);
    detail.add(sentSizeHeadingLabel);
    detail.add(throttleButton, "alignx left, wrap");

    // value fields
    detail.add(detailFoldersLabel, "growx, gapright 10");
    detail.add(detailFilesLabel, "growx, gapright 10");
    detail.add(detailSentSizeLabel, "growx, gapright 10");
    detail.add(detailSentSpeedLabel, "growx, wrap");
    // The throttle panel spans every column beneath the value row.
    detail.add(throttleUi.getPanel(), "span, wrap");

    addMountProgressPanels();

    return detail;
  }

  /**
   * Files and the start time go through the base class; folders is the only field added here.
   */
  private void updateDetailsLabels(long folderCount, long fileCount, long started) {
    super.updateDetailsLabels(fileCount, started);
    detailFoldersLabel.setText(decimalFormat.format(folderCount));
  }

  @Override
  public void reset() {
    detailSentSizeLabel.setText(strRes.getString("ui.text.size"));
    detailSentSpeedLabel.setText(strRes.getString("ui.text.speed"));
    detailFoldersLabel.setText(strRes.getString("ui.text.zero"));

    // Dropping the trackers makes the next run start its speed measurement from scratch.
    processedTracker = null;
    sentTracker = null;
    throttleButton.setEnabled(false);
    throttleUi.reset();

    // The base reset runs after the backup-specific fields are cleared.
    super.reset();
  }

  public void progress(BackupProgress progress) {
    long processedSize = 0;
    long sentSize = 0;
    long folderCount = 0;
    long fileCount = 0;
    // Starts from the task-level issue count, and per-mount warnings and errors are added to it
    // below.
    long issueCount = progress.getIssueCount();

    for (BackupMountProgress mount : progress.getMounts()) {
      // Processed bytes include the current file's read position, so the total grows during a
      // large file; for example, 100 added + 50 changed + 0 error + 25 position gives 175.
      processedSize += mount.getTotalAddedSize()
                       + mount.getTotalChangedSize()
                       + mount.getTotalErrorSize()
                       + mount.getCurrentPosition();
      sentSize += mount.getPayloadPosition();

      fileCount += mount.getAddedItemCount()
                   + mount.getAddedLinkCount()
                   + mount.getChangedItemCount()
                   + mount.getChangedLinkCount()
                   + mount.getMetaChangedItemCount()
                   + mount.getMetaChangedLinkCount()
                   + mount.getUnchangedItemCount()
                   + mount.getUnchangedLinkCount()
                   + mount.getErrorItemCount()
                   + mount.getErrorLinkCount();

      folderCount += mount.getAddedNodeCount()
                     + mount.getChangedNodeCount()
                     + mount.getMetaChangedNodeCount()
                     + mount.getUnchangedNodeCount()
                     + mount.getErrorNodeCount();

      // Error item, link and node counts are also in the file and folder totals; here they count
      // again as issues, alongside warnings, scan errors and metadata errors.
      issueCount += mount.getWarningCount()
                    + mount.getErrorScanCount()
                    + mount.getErrorItemCount()
                    + mount.getErrorLinkCount()
                    + mount.getErrorNodeCount()
                    + mount.getMetaErrorCount();

    }

    // The first update after a reset moves keyboard focus to the hide button.
    if (reset) {
      reset = false;
      hideButton.grabFocus();
    }

    updateLogsButton(issueCount, false);

    updateProcessedInfo(processedSize);
    updateSentInfo(sentSize);
    // The throttle can be changed while the backup has a session whose limit is not profiled.
    throttleButton.setEnabled(progress.getThrottle() != null && progress.getThrottle().getMode() != ThrottleMode.PROFILED);

    String statusString = Strings.nullToEmpty(progress.getStatusString());

    showProgressStatusString(statusString);
    updateMasterLabels(progress.getElapsed(), statusString.length());
    updateDetailsLabels(folderCount, fileCount, progress.getStarted());

    // Mounts are sorted by mount point, so the rows appear in a stable order from one update to
    // the next.
    List<BackupMountProgress> ordered = new Ordering<BackupMountProgress>()
    {
      public int compare(BackupMountProgress left, BackupMountProgress right) {
        return left.getMountPoint().compareTo(right.getMountPoint());
      }
    }.sortedCopy(progress.getMounts());

    // index counts the rows filled in this update; rows are added here only when every existing
    // one is already in use.
    int index = 0;
    for (BackupMountProgress mount : ordered)
    {
      // Inactive mounts get no row.
      if (mount.getStatus() != TaskStatusType.ACTIVE)
      {
        continue;
      }

      if (index==progressPanels.size ())
      {
        MountProgressUI ui = new MountProgressUI(MASTER_COLOR);
        detail.add(ui.getContent(), "hidemode 3, span, wrap");
        progressPanels.add(ui);
      }

      MountProgressUI ui = progressPanels.get(index);
      ActivityInfo activityInfo = mount.getActivity();
      // An activity message, when present, takes the place of file progress for that mount.
      if (activityInfo !=null)
      {
        ui.setProgress(activityInfo.getMessage(), activityInfo.getPosition(), activityInfo.getTotal());
        ui.setVisible(true);
        index++;
        continue;
      }

      // A current size of zero means no file is in progress, so the row shows a scanned count with
      // no bar values; unlike the files total, this count includes removed items and links.
      if (mount.getCurrentSize()==0)
      {
        int count = mount.getAddedItemCount() +
                    mount.getAddedLinkCount() +
                    mount.getChangedItemCount() +
                    mount.getChangedLinkCount() +
                    mount.getMetaChangedItemCount() +
                    mount.getMetaChangedLinkCount() +
                    mount.getUnchangedItemCount() +
                    mount.getUnchangedLinkCount() +
                    mount.getRemovedItemCount() +
                    mount.getRemovedLinkCount() +
                    mount.getErrorItemCount() +
                    mount.getErrorLinkCount();
        String message = MessageFormat.format( strRes.getString("ui.backup.scanned.count")
        , decimalFormat.format(count), mount.getMountPoint());
        ui.setProgress(message, 0, 0);
      }
      else
      {
        ui.setProgress(mount.getCurrentName(), mount.getCurrentPosition(), mount.getCurrentSize());
      }
      ui.setVisible(true);
      index++;
    }

    // Rows left over from earlier updates are hidden rather than removed, so they can be reused.
    for (int i = index; i <progressPanels.size (); i++)
    {
      hideProgressForMount(progressPanels.get(i));
    }
  }

  /**
   * Speed stays NaN, and the placeholder text is shown, until a positive total has been recorded;
   * the tracker receives the cumulative total each time.
   */
  private void updateProcessedInfo(long processedSize) {
    String processedSizeText;
    String processedSpeedText;
    double processedSpeed = Double.NaN;

    if (processedSize > 0)
    {
      if (processedTracker == null)
      {
        processedTracker = new ProgressTracker();
      }

      processedTracker.record(processedSize);
      processedSpeed = processedTracker.getSpeed();
    }

    processedSizeText = byteSizeFormatter.format(processedSize);
    if (Double.isNaN(processedSpeed))
    {
      processedSpeedText = strRes.getString("ui.text.speed");
    }
    else
    {
      // The cast drops any fraction of a byte per second.
      processedSpeedText = byteSpeedFormatter.format((long)processedSpeed);
    }

    sizeLabel.setText(processedSizeText);
    speedLabel.setText(processedSpeedText);
  }

  /**
   * Works like updateProcessedInfo for sent bytes, writing to the detail fields instead of the
   * master labels.
   */
  private void updateSentInfo(long sentSize) {
    String sentSizeText;
    String sentSpeedText;
    double sentSpeed = Double.NaN;

    if (sentSize > 0)
    {
      if (sentTracker == null)
      {
        sentTracker = new ProgressTracker();
      }

      sentTracker.record(sentSize);
      sentSpeed = sentTracker.getSpeed();
    }

    sentSizeText = byteSizeFormatter.format(sentSize);
    if (Double.isNaN(sentSpeed))
    {
      sentSpeedText = strRes.getString("ui.text.speed");
    }
    else
    {
      sentSpeedText = byteSpeedFormatter.format((long)sentSpeed);
    }

    detailSentSizeLabel.setText(sentSizeText);
    detailSentSpeedLabel.setText(sentSpeedText);
  }

  /**
   * Replaces hide and cancel with OK, and takes the final totals from the success result rather
   * than from the last progress update.
   */
  public void completed(BackupSuccess success) {
    throttleButton.setEnabled(false);
    okButton.setVisible(true);
    hideButton.setVisible(false);
    cancelButton.setVisible(false);
    okButton.grabFocus();

    long processedSize = 0;
    long sentSize = 0;
    long folderCount = 0;
    long fileCount = 0;
    long issueCount = success.getIssueCount();

    // The mounts backed up are those of the processing and finalization stages, as in the backup's mount
    // table; the estimation stage lists the same mounts again.
    for (BackupMountSuccess mount : com.google.common.collect.Iterables.concat(
        success.getMounts().getOrDefault(TaskProgressStage.PROCESSING, List.of()),
        success.getMounts().getOrDefault(TaskProgressStage.FINALIZATION, List.of())))
    {
      // Final processed bytes leave out any current position, and sent bytes add the index size to
      // the payload.
      processedSize += mount.getTotalAddedSize() + mount.getTotalChangedSize() + mount.getTotalErrorSize();
      sentSize += mount.getPayloadSize() + mount.getIndexSize();
      fileCount += mount.getAddedItemCount()
                   + mount.getAddedLinkCount()
                   + mount.getChangedItemCount()
                   + mount.getChangedLinkCount()
                   + mount.getMetaChangedItemCount()
                   + mount.getMetaChangedLinkCount()
                   + mount.getUnchangedItemCount()
                   + mount.getUnchangedLinkCount()
                   + mount.getErrorItemCount()
                   + mount.getErrorLinkCount();
      folderCount += mount.getAddedNodeCount()
                     + mount.getChangedNodeCount()
                     + mount.getMetaChangedNodeCount()
                     + mount.getUnchangedNodeCount()
                     + mount.getErrorNodeCount();
      issueCount += mount.getWarningCount()
                    + mount.getMetaErrorCount()
                    + mount.getErrorScanCount()
                    + mount.getErrorItemCount()
                    + mount.getErrorLinkCount()
                    + mount.getErrorNodeCount();
    }

    updateLogsButton(issueCount, true);

    hideProgressForMounts();

    String processedSizeText = byteSizeFormatter.format(processedSize);
    // Average speed over the whole run, e.g. 10,000,000 bytes in 4,000 ms gives 2,500,000 per
    // second; durations under one second count as one second.
    String processedSpeedText = byteSpeedFormatter.format(Math.round(processedSize / Math.max(1.0, success.getDuration() / 1000.0)));

    sizeLabel.setText(processedSizeText);
    speedLabel.setText(processedSpeedText);

    // Milliseconds are truncated to whole seconds before formatting.
    String duration = compactElapsedTimeFormatter.format((int) (success.getDuration() / 1000));
    masterElapsedLabel.setText(duration);

    // The completed status is set only while cancel is still enabled, so a status set after cancel
    // was disabled stays in place.
    if (cancelButton.isEnabled())
    {
      setMasterStatusLabelText(strRes.getString("ui.progress.completed"));
    }

    // The start time is formatted with the default locale's date pattern.
    SimpleDateFormat dateFormat = new SimpleDateFormat();
    detailHeadingLabel.setText(strRes.getString("ui.progress.started"));
    detailStartedLabel.setText(dateFormat.format(new Date(success.getStarted())));

    detailFilesLabel.setText(decimalFormat.format(fileCount));
    detailFoldersLabel.setText(decimalFormat.format(folderCount));

    String sentSizeText = byteSizeFormatter.format(sentSize);
    String sentSpeedText = byteSpeedFormatter.format(Math.round(sentSize / Math.max(1.0, success.getDuration() / 1000.0)));

    detailSentSizeLabel.setText(sentSizeText);
    detailSentSpeedLabel.setText(sentSpeedText);
  }

  @Override
  public void cancelled() {
    // Before the base class updates the shared controls, both end states disable the throttle and
    // hide all mount rows.
    throttleButton.setEnabled(false);
    hideProgressForMounts();
    super.cancelled();
  }

  @Override
  public void failed() {
    throttleButton.setEnabled(false);
    hideProgressForMounts();
    super.failed();
  }

}
