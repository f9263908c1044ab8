/*
 * Provides the SQL restore mode, with a title, an icon and a SqlUiView built over the restore
 * controller. loadBackup stores the backup and resets the controller, and restore then requires
 * both that and an earlier activate. restore opens a setup dialog if any restorable database is
 * selected, and on OK it starts an asynchronous request that posts a RestoreStartedEvent with the
 * task id or logs a failure; with nothing selected it shows an information dialog instead.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestoreModePanel;
import com.jalvelio.ui.restore.RestoreModel;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUiRestorePanel implements RestoreModePanel {
  private static final Logger LOGGER = LoggerFactory.getLogger(SqlUiRestorePanel.class);

  private final JFrame owner;
  private final StringResource strRes;
  private final UiImages uiImages;
  private final RestoreModel restoreModel;
  private final AsyncRequestService asyncRequestService;

  private final SqlUiView view;
  private final SqlUiServerRestoreController controller;
  private final EventBus eventBus;

  /**
   * Toggled by activate and deactivate; restore refuses to run while false.
   */
  private boolean active;
  /**
   * Empty until loadBackup supplies a backup.
   */
  private Optional<BackupInfo> backupInfo = Optional.empty();

  public SqlUiRestorePanel(
      JFrame owner,
      StringResource strRes,
      UiStyles styles,
      UiImages uiImages,
      UiPreconditions uiPreconditions,
      SqlUiServerRestoreController controller,
      RestoreModel restoreModel,
      AsyncRequestService asyncRequestService,
      EventBus eventBus) {
    this.owner = owner;
    this.strRes = strRes;
    this.uiImages = uiImages;
    this.restoreModel = restoreModel;
    this.asyncRequestService = asyncRequestService;
    this.eventBus = eventBus;

    // The view shares the controller, so the selection edited in the view is the one restore
    // reads.
    this.view = new SqlUiView(strRes, styles, uiImages, uiPreconditions, controller);
    this.controller = controller;
  }

  @Override
  public String getTitle() {
    return strRes.getString("ui.backup.sql.mode");
  }

  @Override
  public Icon getIcon() {
    return uiImages.getIcon(UiImage.SQL_MODE);
  }

  @Override
  public void activate() {
    active = true;
  }

  @Override
  public void deactivate() {
    active = false;
  }

  @Override
  public JComponent getUI() {
    return view.getUI();
  }

  @Override
  public void restore() {
    // Each check throws IllegalStateException when violated.
    Preconditions.checkState(active, "must be active");
    Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

    if (controller.anyRestorableDatabaseSelected()) {
      SqlUiRestoreSetupDialog optionDialog = new SqlUiRestoreSetupDialog(owner, strRes);
      optionDialog.setVisible(true);
      // Only the OK choice starts a restore; any other choice does nothing.
      if (optionDialog.getChoice() == SqlUiRestoreSetupDialog.Choice.OK) {
        // The first lambda produces the request from the loaded backup and current selection, the
        // second posts the returned task id, and the third logs a failure to start.
        asyncRequestService.doRequestForObject(
            () -> restoreModel.restoreSqlDatabases(backupInfo.get(), controller.getSelectionModel()),
            taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
            e -> LOGGER.error("restore failed to start", e));
      }
    } else {
      // A single OK button is the only option offered, and its result is not used.
      JOptionPane.showOptionDialog(
          owner,
          strRes.getString("ui.select.the.databases.you.want.to.restore"),
          strRes.getString("ui.no.databases.selected"),
          JOptionPane.YES_NO_OPTION,
          JOptionPane.INFORMATION_MESSAGE,
          null,
          new Object[] {strRes.getString("ui.ok")},
          strRes.getString("ui.ok"));
    }

  }

  @Override
  public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
    this.backupInfo = Optional.of(backupInfo);
    controller.reset(backupInfo, backupInfoExtended);
  }
}
