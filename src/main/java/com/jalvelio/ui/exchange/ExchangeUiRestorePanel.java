/*
 * Implements the Exchange restore mode. It owns a view wired to the restore controller and accepts
 * a backup through loadBackup(). On restore() it either tells the user that no database is
 * selected, or asks for confirmation and starts the restore asynchronously. Activation only
 * toggles a flag that restore() checks and does not touch the view.
 */
package com.jalvelio.ui.exchange;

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

public class ExchangeUiRestorePanel implements RestoreModePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeUiRestorePanel.class);

    private final JFrame owner;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final ExchangeUiView view;
    private final ExchangeUiRestoreController controller;
    private final EventBus eventBus;

    private Optional<BackupInfo> backupInfo = Optional.empty();
    /**
     * Set by activate() and deactivate(); restore() throws IllegalStateException while it is
     * false.
     */
    private boolean active;

    ExchangeUiRestorePanel(
            JFrame owner,
            StringResource strRes,
            UiImages uiImages,
            UiStyles styles,
            UiPreconditions uiPreconditions,
            ExchangeUiRestoreController controller,
            RestoreModel restoreModel,
            AsyncRequestService asyncRequestService,
            EventBus eventBus) {
        this.owner = owner;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;

        // Each panel builds its own view around the controller passed in, and the factory passes
        // the same controller to every panel.
        view = new ExchangeUiView(strRes, uiImages, styles, uiPreconditions, controller);
        this.controller = controller;
    }

    @Override
    public String getTitle() {
        return strRes.getString("ui.backup.exchange.mode");
    }

    @Override
    public Icon getIcon() {
        return uiImages.getIcon(UiImage.EXCHANGE_MODE);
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
        // Both checks throw IllegalStateException: the panel must be active, and loadBackup() must
        // have run.
        Preconditions.checkState(active, "must be active");
        Preconditions.checkState(backupInfo.isPresent(), "no backup loaded");

        if (!controller.anyRestorableDatabaseSelected()) {
            // The custom option array replaces the YES_NO buttons with a single OK button, so this
            // dialog only informs.
            JOptionPane.showOptionDialog(
                    owner,
                    strRes.getString("ui.select.the.mailbox.databases.you.want.to.restore"),
                    strRes.getString("ui.no.mailbox.databases.selected"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    new Object[]{strRes.getString("ui.ok")},
                    strRes.getString("ui.ok"));
        } else {
            ExchangeUiRestoreSetupDialog optionDialog = new ExchangeUiRestoreSetupDialog(
                    owner,
                    strRes);
            // getChoice() is read as soon as setVisible(true) returns, and any choice other than
            // OK starts nothing.
            optionDialog.setVisible(true);

            if (optionDialog.getChoice() == ExchangeUiRestoreSetupDialog.Choice.OK) {
                // The restore call runs through the async service with the loaded backup and the
                // controller's current selection. On success the returned task id is posted as a
                // RestoreStartedEvent; on failure the error is only logged.
                asyncRequestService.doRequestForObject(
                        () -> restoreModel.restoreExchangeDatabases(
                                backupInfo.get(),
                                controller.getSelectionModel()),
                        taskId -> eventBus.post(new RestoreStartedEvent(taskId)),
                        e -> LOGGER.error("restore failed to start", e));
            }
        }
    }

    @Override
    public void loadBackup(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        // The backup is stored before the controller reset, so it stays set even if reset() throws
        // on a null extended info or a missing view.
        this.backupInfo = Optional.of(backupInfo);
        controller.reset(backupInfo, backupInfoExtended);
    }
}
