/*
 * Shows the restore screen: a backup chooser at the top, an optional warning strip, and a centre
 * pane that holds a message, the preparation progress view, one restore-mode panel, or tabs for
 * several modes. When the chooser picks a backup, selectBackup asks the preparation controller to
 * ready it and then fetches the extended info asynchronously. loadSucceeded or loadFailed then
 * swaps the centre pane. The switching flag, the pending backup and switchTimer are shared by
 * these steps, so only one load runs at a time and the latest request wins. Mode panels are
 * activated and deactivated together with this panel and with tab changes.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ModePaneHelper;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanel;
import com.jalvelio.ui.exchange.ExchangeUiRestorePanelFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.sql.SqlUiRestorePanel;
import com.jalvelio.ui.sql.SqlUiRestorePanelFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestorePanel {



    private static final Logger LOGGER = LoggerFactory.getLogger(RestorePanel.class);

    private final UiPreconditions uiPreconditions;
    private final RestoreModel restoreModel;
    private final AsyncRequestService asyncRequestService;
    private final JPanel rootPanel;
    private final RestoreInfoPanel infoPanel;
    private final BackupChooserPanel backupChooserPanel;
    private final LocalRestorePanel localRestorePanel;
    private final NetworkRestorePanel networkRestorePanel;
    private final SqlUiRestorePanel sqlUiRestorePanel;
    private final ApplicationsRestorePanel applicationsRestorePanel;
    /**
     * Every mode panel, in a fixed order: local, network, exchange, sql, applications.
     * getRestoreModes picks from these in the same order, and loadSucceeded hands each loaded
     * backup to all five.
     */
    private final List<RestoreModePanel> modes = new ArrayList<>();
    private final TabbedPaneFactory tabbedPaneFactory;
    private final ExchangeUiRestorePanel exchangeUiRestorePanel;
    private final boolean developerMode;
    private final RestoreSourcePreparationUiView restoreSourcePreparationUiView;
    private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
    private final JPanel warningPane;
    private final JLabel warningLabel;
    /**
     * Starts as the local panel and is kept from one backup to the next. selectPane changes it,
     * directly or through createTabbedPane, when the new backup does not offer it.
     */
    private RestoreModePanel activeMode;
    /**
     * Last backup passed to selectBackup, set before its load finishes. Each chooser state that
     * has no backup clears it, and refresh reloads it.
     */
    private Optional<BackupInfo> activeBackup = Optional.empty();
    /**
     * Component currently docked in the centre of rootPanel. switchPane compares against it by
     * identity, so an unchanged pane is not removed and re-added.
     */
    private JComponent activePane;
    /**
     * Set by activate and cleared by deactivate; refresh refuses to run while it is false.
     */
    private boolean active;
    /**
     * True from the start of selectBackup until switched() runs for that load. Requests that
     * arrive meanwhile only overwrite pending, so of several quick selections just the last one is
     * loaded.
     */
    private boolean switching;
    /**
     * Non-null while a chain of loads is in progress; switched() stops and clears it only when no
     * pending backup is left.
     */
    private Timer switchTimer;
    private BackupInfo pending;
    private final StringResource strRes;

    RestorePanel(UiPreconditions uiPreconditions,
                 JFrame owner, AbstractAction setupWizardAction, RestoreModel restoreModel,
                 @Nonnull StringResource strRes, UiStyles uiStyles,
                 UiImages uiImages,
                 AsyncRequestService asyncRequestService,
                 boolean developerMode,
                 RestoreSourcePreparationUiView restoreSourcePreparationUiView,
                 RestoreSourcePreparationUiController restoreSourcePreparationUiController,
                 LocalRestorePanelFactory localRestorePanelFactory,
                 NetworkRestorePanelFactory networkRestorePanelFactory,
                 SqlUiRestorePanelFactory sqlUiRestorePanelFactory,
                 ExchangeUiRestorePanelFactory exchangeUiRestorePanelFactory,
                 ApplicationsRestorePanelFactory applicationsRestorePanelFactory,
                 EventBus eventBus) {

        this.uiPreconditions = uiPreconditions;
        this.restoreModel = restoreModel;
        this.asyncRequestService = asyncRequestService;
        this.developerMode = developerMode;
        this.restoreSourcePreparationUiView = restoreSourcePreparationUiView;
        this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
        this.strRes = strRes;
        this.tabbedPaneFactory = new TabbedPaneFactory(this::modeSelected, uiStyles);

        this.localRestorePanel = localRestorePanelFactory.create(owner);
        this.networkRestorePanel = networkRestorePanelFactory.create(owner);
        this.exchangeUiRestorePanel = exchangeUiRestorePanelFactory.create(owner);
        this.sqlUiRestorePanel = sqlUiRestorePanelFactory.create(owner);
        this.applicationsRestorePanel = applicationsRestorePanelFactory.create(owner);

        modes.add(localRestorePanel);
        modes.add(networkRestorePanel);
        modes.add(exchangeUiRestorePanel);
        modes.add(sqlUiRestorePanel);
        modes.add(applicationsRestorePanel);
        activeMode = modes.get(0);

        infoPanel = new RestoreInfoPanel(strRes);

        warningLabel = new JLabel(strRes.getString("ui.backup.unavailable.warning"));
        warningPane = new JPanel(new MigLayout());
        warningPane.setBackground(new Color(0xFFD966));
        warningPane.setBorder(BorderFactory.createEmptyBorder());
        warningPane.add(warningLabel, "dock center");
        // Hidden until switchPane is given a read-only backup.
        warningPane.setVisible(false);

        BackupChooserCallback chooserCallback = new RestoreBackupChooserCallback();
        backupChooserPanel = new BackupChooserPanel(owner, uiPreconditions, uiImages, restoreModel, strRes,
                setupWizardAction, chooserCallback, eventBus);

        rootPanel = new JPanel(new MigLayout("fill"));
        rootPanel.add(backupChooserPanel.getUI(), "dock north");
        // With hidemode 3 the hidden warning pane takes no space in the layout.
        rootPanel.add(warningPane, "dock north, hidemode 3");
        rootPanel.add(infoPanel.getUI(), "dock center, grow");
        // The centre starts as the info panel, matching what activePane records.
        activePane = infoPanel.getUI();
    }

    /**
     * Local, network and sql are offered whenever the extended info has them. Exchange and
     * applications are offered only in developer mode, and applications also needs a vss model
     * that lists at least one writer. For example, a backup with local and sql data outside
     * developer mode gives [local, sql], which selectPane shows as two tabs. The capacity of 3 is
     * only an initial size.
     */
    private List<RestoreModePanel> getRestoreModes(BackupInfoExtended backupInfoExtended) {
        List<RestoreModePanel> modes = Lists.newArrayListWithCapacity(3);

        if(backupInfoExtended.getLocal().isPresent()) {
            modes.add(localRestorePanel);
        }
        if(backupInfoExtended.getNetwork().isPresent()) {
            modes.add(networkRestorePanel);
        }
        if(developerMode && backupInfoExtended.getExchange().isPresent()) {
            modes.add(exchangeUiRestorePanel);
        }
        if(backupInfoExtended.getSql().isPresent()) {
            modes.add(sqlUiRestorePanel);
        }
        final Optional<GenericVssTransferModel> vss = backupInfoExtended.getVss();
        if(developerMode && vss.isPresent() && !vss.get().getWriters().isEmpty()) {
            modes.add(applicationsRestorePanel);
        }

        return modes;
    }

    /**
     * Deactivates the current mode before activating the new one; passing the current mode
     * deactivates it and then reactivates it. It is reached from tab changes and from selectPane.
     */
    private void modeSelected(RestoreModePanel mode) {
        LOGGER.debug("Restore mode selected {}", mode.getTitle());

        activeMode.deactivate();
        activeMode = mode;
        activeMode.activate();
    }

    /**
     * Must run on the UI thread; wakes the chooser and whichever mode is current.
     */
    public void activate() {
        uiPreconditions.checkUiThread();
        active = true;

        backupChooserPanel.activate();
        activeMode.activate();
    }

    /**
     * Must run on the UI thread; mirrors activate for the chooser and the current mode.
     */
    public void deactivate() {
        uiPreconditions.checkUiThread();
        active = false;

        backupChooserPanel.deactivate();
        activeMode.deactivate();
    }

    public void snapshotsSetupChanged() {
        backupChooserPanel.snapshotsSetupChanged();
    }

    public void accountWizardCompleted() {
        backupChooserPanel.accountWizardCompleted();
    }

    public void backupCompleted() {
        backupChooserPanel.backupCompleted();
    }

    public JComponent getUI() {
        return rootPanel;
    }

    /**
     * Does nothing, without any message, when the chooser reports the account setup as not usable;
     * otherwise the currently active mode performs the restore.
     */
    public void restore() {
        if(! backupChooserPanel.isAccountSetupOk()) {
            return;
        }

        activeMode.restore();
    }

    /**
     * Requires the panel to be active. It reloads the last selected backup through selectBackup,
     * or, when none is kept, only asserts that the message pane is showing.
     */
    public void refresh() {
        Preconditions.checkState(active, "refresh may only get called when restore is active");
        if(activeBackup.isPresent()) {
            selectBackup(activeBackup.get());
        } else {
            Preconditions.checkState(activePane == infoPanel.getUI(),
                    "info panel must be selected when backup info is not present");
        }
    }

    /**
     * Receives chooser events. Each state without a backup forgets the current backup and shows a
     * message key without a warning, while a chosen backup starts the load path.
     */
    private class RestoreBackupChooserCallback implements BackupChooserCallback {

        /**
         * Puts the given key into the info panel and makes that panel the centre pane, with the
         * warning strip hidden.
         */
        private void showInfoText(String infoKey) {
            infoPanel.setText(infoKey);
            switchPane(infoPanel.getUI(), false, Optional.empty());
        }

        @Override
        public void loadingBackupList() {
            activeBackup = Optional.empty();
            showInfoText("ui.loading.backup.list");
        }

        @Override
        public void accountNotSetup() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.not.setup.message");
        }

        @Override
        public void accountDisabled() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.disabled.message");
        }

        @Override
        public void accountError() {
            activeBackup = Optional.empty();
            showInfoText("ui.account.error.message");
        }

        @Override
        public void listBackupsCancelled() {
            activeBackup = Optional.empty();
            showInfoText("ui.list.backups.cancelled.message");
        }

        @Override
        public void noBackupsFound() {
            activeBackup = Optional.empty();
            showInfoText("ui.no.backups.available");
        }

        @Override
        public void backupSelected(BackupInfo backupInfo) {
            selectBackup(backupInfo);
        }

    }

    /**
     * On each call with warn set, the warning text is reset to the unavailable message and
     * replaced by the offline message when the backup type is OFFLINE; with warn false only the
     * visibility changes. Replacing the centre needs remove, add, revalidate and repaint, so that
     * Swing lays out and redraws the new pane.
     */
    private void switchPane(JComponent pane, boolean warn, Optional<BackupInfo> info) {
        warningPane.setVisible(warn);
        if(warn) {
            warningLabel.setText(strRes.getString("ui.backup.unavailable.warning"));
            info.ifPresent(backup -> {
                if(backup.getType() == BackupType.OFFLINE) {
                    warningLabel.setText(strRes.getString("ui.backup.offline.warning"));
                }
            });
        }
        if(pane != activePane) {
            rootPanel.remove(activePane);
            activePane = pane;
            rootPanel.add(pane, "dock center, grow");
            rootPanel.revalidate();
            rootPanel.repaint();
        }
    }

    /**
     * Requires at least one mode, or it throws IllegalStateException "empty backup". Several modes
     * go into a freshly built tabbed pane, so the local and network borders are cleared. A single
     * mode is shown directly with a light grey line border. Before that, the old tabbed pane's
     * listener is removed so it can no longer switch modes, and the active mode moves to the
     * single one. The warning strip appears for read-only backups.
     */
    private void selectPane(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        List<RestoreModePanel> modes = getRestoreModes(backupInfoExtended);
        Preconditions.checkState(!modes.isEmpty(), "empty backup");

        final JComponent container;
        if(modes.size() > 1) {
            localRestorePanel.getUI().setBorder(BorderFactory.createEmptyBorder());
            networkRestorePanel.getUI().setBorder(BorderFactory.createEmptyBorder());
            container = tabbedPaneFactory.createTabbedPane(activeMode, modes);
        } else {
            tabbedPaneFactory.disarmTabbedPane();
            if(activeMode != modes.get(0)) {
                modeSelected(modes.get(0));
            }
            localRestorePanel.getUI().setBorder(BorderFactory.createLineBorder(Color.lightGray));
            networkRestorePanel.getUI().setBorder(BorderFactory.createLineBorder(Color.lightGray));
            container = modes.get(0).getUI();
        }
        switchPane(container, backupInfo.isReadOnly(), Optional.of(backupInfo));
    }

    private void selectBackup(BackupInfo backupInfo) {
        // Must be called on the UI thread with a non-null backup.
        Preconditions.checkNotNull(backupInfo, "backupInfo");
        uiPreconditions.checkUiThread();

        // Another load is running, so only this latest backup is remembered and switched() starts
        // it later.
        if(switching) {
            pending = backupInfo;
            return;
        }

        switching = true;
        activeBackup = Optional.of(backupInfo);
        // A Swing Timer repeats every 250 ms until switched() stops it, so a preparation that
        // finishes sooner never shows the progress view. It is created once per chain of pending
        // loads.
        if(switchTimer == null) {
            switchTimer = new Timer(250, e -> {
                infoPanel.setText("ui.loading.backup");
                switchPane(restoreSourcePreparationUiView.getUI(), false, Optional.empty());
            });
            switchTimer.start();
        }

        // Preparation runs first, and the extended info is fetched only if it succeeds.
        restoreSourcePreparationUiController.prepare(backupInfo,
                () -> loadBackup(backupInfo),
                this::loadFailed);
    }

    /**
     * Fetches the extended info through asyncRequestService. switched() checks the UI thread, so
     * both callbacks must be delivered there.
     */
    private void loadBackup(BackupInfo backupInfo) {
        asyncRequestService.doRequestForObject(
                () -> restoreModel.getBackupInfoExtended(backupInfo),
                (BackupInfoExtended backupInfoExtended) -> loadSucceeded(backupInfo, backupInfoExtended),
                e -> {
                    LOGGER.error("list backup writers failed", e);
                    loadFailed();
                }
        );
    }

    /**
     * If a newer backup was queued meanwhile, this result is dropped and that backup loads
     * instead.
     */
    private void loadSucceeded(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended) {
        if(!switched()) {
            return;
        }
        selectPane(backupInfo, backupInfoExtended);
        // Every mode panel receives the backup, including those not offered for it.
        modes.forEach(m -> m.loadBackup(backupInfo, backupInfoExtended));
    }

    /**
     * Uses the same discard rule as loadSucceeded. activeBackup stays set, so a later refresh
     * retries this backup.
     */
    private void loadFailed() {
        if(!switched()) {
            return;
        }
        infoPanel.setText("ui.failed.to.load.backup");
        switchPane(infoPanel.getUI(), false, Optional.empty());
    }

    /**
     * Ends the current load. It returns false after starting the pending backup, which keeps the
     * running timer, and true after stopping the timer when nothing is pending. Example: B and
     * then C are selected while A loads; pending ends as C, A's result is dropped, C loads next,
     * and B is never loaded.
     */
    private boolean switched() {
        uiPreconditions.checkUiThread();
        switching = false;
        BackupInfo next = pending;
        pending = null;
        if (next != null) {
            selectBackup(next);
            return false;
        } else {
            switchTimer.stop();
            switchTimer = null;
            return true;
        }
    }

    /**
     * Builds the left-side tab container and remembers the last one, so its change listener can be
     * removed once it is replaced.
     */
    private static class TabbedPaneFactory {

        private final Consumer<RestoreModePanel> modeSelected;
        private final UiStyles uiStyles;
        private JTabbedPane currentTabbedPane = null;

        TabbedPaneFactory(Consumer<RestoreModePanel> modeSelected, UiStyles uiStyles) {
            this.modeSelected = modeSelected;
            this.uiStyles = uiStyles;
        }

        /**
         * Removes every change listener of the last created pane, so a discarded pane's tab events
         * no longer reach modeSelected. It does nothing when no pane exists.
         */
        private void disarmTabbedPane() {
            if(currentTabbedPane == null) {
                return;
            }
            JTabbedPane pane = currentTabbedPane;
            for(ChangeListener listener: pane.getChangeListeners()) {
                pane.removeChangeListener(listener);
            }
            currentTabbedPane = null;
        }

        JTabbedPane createTabbedPane(RestoreModePanel activeMode, List<RestoreModePanel> modes) {
            disarmTabbedPane();

            JTabbedPane pane = new JTabbedPane(JTabbedPane.LEFT);
            ModePaneHelper helper = new ModePaneHelper(pane, uiStyles);
            modes.forEach(m -> helper.add(
                    m.getTitle(),
                    m.getIcon(),
                    m.getUI()));
            // Selects the tab of the current mode, or the first tab when the current mode is not
            // offered.
            int selectedIndex = 0;
            for(int i = 0; i < modes.size(); i++) {
                if(modes.get(i) == activeMode) {
                    selectedIndex = i;
                }
            }
            pane.setSelectedIndex(selectedIndex);
            // The listener is added after setSelectedIndex, so the initial selection does not fire
            // modeSelected. A tab index maps directly to the same position in modes.
            pane.addChangeListener(e -> {
                JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
                int idx = tabbedPane.getSelectedIndex();
                RestoreModePanel mode = modes.get(idx);
                modeSelected.accept(mode);
            });

            // When the current mode is not offered, the switch is made here instead. For example,
            // with network current and modes [local, sql], index 0 is selected and local is
            // activated.
            RestoreModePanel selectedMode = modes.get(selectedIndex);
            if(activeMode != selectedMode) {
                modeSelected.accept(selectedMode);
            }

            currentTabbedPane = pane;
            return pane;
        }
    }

}
