/*
 * Builds the backup screen: a tabbed pane of backup modes on the left, with a panel above it
 * holding a toggle for the FSR feature. addModes asks BackupModeUiController for the features
 * model. Its success callback inserts one tab for each model that is present, sets the FSR toggle
 * and posts a success event; the failure callback posts a failure event. Ctrl+F5 clears the tabs
 * and rebuilds them, and F5 forwards to the selected tab's own "refresh" action. The three Capita
 * tabs are tracked separately through capitaVisible and capitaTabs, so event-bus subscribers can
 * add or remove them without rebuilding the other tabs.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.ModePaneHelper;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.capita.CapitaLicenceService;
import com.jalvelio.ui.capita.CapitaViewController;
import com.jalvelio.ui.capita.DiscoverViewController;
import com.jalvelio.ui.capita.FmsViewController;
import com.jalvelio.ui.capita.RemoveCapitaConfigEvent;
import com.jalvelio.ui.capita.SimsView;
import com.jalvelio.ui.capita.SimsViewController;
import com.jalvelio.ui.exchange.ExchangeUiBackupSourceFactory;
import com.jalvelio.ui.exchange.ExchangeUiView;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.files.FilesUiLocalBackupSourceFactory;
import com.jalvelio.ui.files.FilesUiNetworkBackupSourceFactory;
import com.jalvelio.ui.files.FilesUiPanel;
import com.jalvelio.ui.filters.FiltersUiController;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.MutableFullSystemBackupModel;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.sql.SqlUiBackupSourceFactory;
import com.jalvelio.ui.sql.SqlUiView;
import com.jalvelio.ui.vss.GenericVssBackupSourceFactory;
import com.jalvelio.ui.vss.GenericVssUiView;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupModeUI {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupModeUI.class);

    private final BackupModeUiController backupModeUiController;
    private final FiltersUiController filtersUiController;
    private final FilesUiLocalBackupSourceFactory localSourceFactory;
    private final FilesUiNetworkBackupSourceFactory networkSourceFactory;
    private final ExchangeUiBackupSourceFactory exchangeSourceFactory;
    private final SqlUiBackupSourceFactory sqlSourceFactory;
    private final GenericVssBackupSourceFactory genericVssBackupSourceFactory;
    private final StringResource strRes;
    private final UiPreconditions uiPreconditions;
    private final UiStyles uiStyles;
    private final UiImages uiImages;
    private final EventBus eventBus;
    private final MutableFullSystemBackupModel fsbModel;
    /**
     * Uses singleSelectionModel as its selection model, so Capita views registered there can take
     * part in tab changes.
     */
    private final JTabbedPane tabbedPane;
    /**
     * True while no reload is pending: the Ctrl+F5 handler clears it, and both addModes callbacks
     * set it back, so a second reload is ignored until the first request has answered.
     */
    private final AtomicBoolean reloadComplete = new AtomicBoolean(true);
    /**
     * Hidden by addModes when the features model carries no FSR model.
     */
    private final JPanel fsrPanel;
    private final JToggleButton fsrToggleButton;
    private final JPanel tabPanel;
    private final VetoableSingleSelectionModel singleSelectionModel = new VetoableSingleSelectionModel();
    /**
     * Components of the Capita tabs, kept so removeCapitaConfig can remove just those tabs.
     */
    private final List<java.awt.Component> capitaTabs = Lists.newArrayList();
    private final CapitaViewController simsController;
    private final CapitaViewController fmsController;
    private final CapitaViewController discoverController;
    private final CapitaLicenceService capitaLicenceService;
    /**
     * Guards addCapitaMode against inserting the three Capita tabs twice, since both
     * optionsChanged and addModes can call it.
     */
    private AtomicBoolean capitaVisible = new AtomicBoolean(false);
    private final FileChooserFactory fileChooserFactory;

    @Autowired
    public BackupModeUI(
            BackupModeUiController backupModeUiController,
            FiltersUiController filtersUiController,
            FilesUiLocalBackupSourceFactory localSourceFactory,
            FilesUiNetworkBackupSourceFactory networkSourceFactory,
            ExchangeUiBackupSourceFactory exchangeSourceFactory,
            SqlUiBackupSourceFactory sqlSourceFactory,
            GenericVssBackupSourceFactory genericVssBackupSourceFactory,
            UiPreconditions uiPreconditions,
            StringResource strRes,
            UiStyles uiStyles,
            UiImages uiImages,
            EventBus eventBus,
            MutableFullSystemBackupModel fsbModel,
            CapitaLicenceService capitaLicenceService,
            SimsViewController simsController,
            FmsViewController fmsController,
            DiscoverViewController discoverController, FileChooserFactory fileChooserFactory) {
        this.backupModeUiController = backupModeUiController;
        this.filtersUiController = filtersUiController;
        this.localSourceFactory = localSourceFactory;
        this.networkSourceFactory = networkSourceFactory;
        this.exchangeSourceFactory = exchangeSourceFactory;
        this.sqlSourceFactory = sqlSourceFactory;
        this.genericVssBackupSourceFactory = genericVssBackupSourceFactory;
        this.strRes = strRes;
        this.uiPreconditions = uiPreconditions;
        this.uiStyles = uiStyles;
        this.uiImages = uiImages;
        this.eventBus = eventBus;
        this.fsbModel = fsbModel;
        this.capitaLicenceService = capitaLicenceService;
        this.simsController = simsController;
        this.fmsController = fmsController;
        this.discoverController = discoverController;
        this.fileChooserFactory = fileChooserFactory;
        // Registration is what lets the @Subscribe methods below receive OptionsChangedEvent and
        // RemoveCapitaConfigEvent.
        eventBus.register(this);
        tabbedPane = new JTabbedPane(SwingConstants.LEFT);
        tabbedPane.setModel(singleSelectionModel);
        tabbedPane.setOpaque(false);
        // WHEN_IN_FOCUSED_WINDOW makes F5 work wherever focus is inside the window, not only when
        // the tab pane has focus.
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        tabbedPane.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent component = (JComponent) tabbedPane.getSelectedComponent();
                // No tab is selected while the modes are empty or being reloaded
                if (component == null) {
                    return;
                }
                // Each mode view that can refresh exposes its own "refresh" action, and views
                // without one simply ignore F5.
                Action action = component.getActionMap().get("refresh");
                if (action != null) {
                    action.actionPerformed(e);
                }
            }
        });
        tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, KeyEvent.CTRL_DOWN_MASK), "reload");
        tabbedPane.getActionMap().put("reload", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ignored while an earlier reload is still waiting for the features request.
                if (reloadComplete.get()) {
                    reloadComplete.getAndSet(false);
                    LOGGER.info("Reloading backup modes");
                    // The tabs disappear at once and are rebuilt only when the features model
                    // arrives in the addModes callback.
                    removeModes();
                    addModes();
                }
            }
        });
        fsrToggleButton = new JToggleButton(strRes.getString("ui.backup.fsr.mode"));
        fsrToggleButton.setFocusable(false);
        fsrToggleButton.setBorderPainted(false);
        fsrToggleButton.setContentAreaFilled(false);
        fsrToggleButton.setMargin(new Insets(0, 20, 0, 0));
        fsrToggleButton.setMaximumSize(new Dimension(200, 35));
        fsrToggleButton.setHorizontalAlignment(SwingConstants.LEFT);
        fsrToggleButton.setForeground(Color.WHITE);
        fsrToggleButton.setIcon(uiImages.getIcon(UiImage.TOGGLE_OFF));
        fsrToggleButton.setDisabledIcon(uiImages.getIcon(UiImage.TOGGLE_OFF_DISABLED));
        fsrToggleButton.setRolloverIcon(uiImages.getIcon(UiImage.TOGGLE_OFF_HOVER));
        fsrToggleButton.setSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON));
        fsrToggleButton.setDisabledSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON_DISABLED));
        fsrToggleButton.setRolloverSelectedIcon(uiImages.getIcon(UiImage.TOGGLE_ON_HOVER));
        // The listener also fires on programmatic setSelected calls. In the failure rollback the
        // button is set to the model's value, so fsrValueChange finds no difference and sends
        // nothing.
        fsrToggleButton.addItemListener(this::fsrValueChange);
        tabPanel = new JPanel();
        tabPanel.setLayout(new MigLayout("ins 2"));
        fsrPanel = new JPanel();
        fsrPanel.setLayout(new MigLayout());
        fsrPanel.setBackground(new Color(102, 102, 102));
        fsrPanel.add(fsrToggleButton);
        // hidemode 3 lets the hidden FSR panel take no space at all, so the tabs move up when FSR
        // is unsupported.
        tabPanel.add(fsrPanel, "dock north, hidemode 3");
        tabPanel.add(tabbedPane, new CC().width("100%").height("100%"));
    }

    /**
     * Sends the new FSR state only when the button differs from fsbModel. On success it updates
     * the model and posts InvalidateSelectionEvent, so the current selection is rebuilt. On
     * failure it logs the error and puts the button back to the model's value.
     */
    private void fsrValueChange(ItemEvent event) {
        boolean fsrEnabled = fsrToggleButton.isSelected();
        // The pressed icon previews the state a click leads to; for example, once FSR is on,
        // pressing shows TOGGLE_OFF_HOVER.
        fsrToggleButton.setPressedIcon(uiImages.getIcon(fsrEnabled ? UiImage.TOGGLE_OFF_HOVER : UiImage.TOGGLE_ON_HOVER));
        if (fsbModel.isFeatureIncluded() != fsrEnabled) {
            backupModeUiController.setFsrModel(new FsrTransferModel(fsrEnabled), succeeded -> {
                if (succeeded) {
                    fsbModel.setFeatureEnabled(fsrEnabled);
                    eventBus.post(new InvalidateSelectionEvent());
                } else {
                    LOGGER.error(strRes.getString("ui.backup.fsr.fail"));
                    fsrToggleButton.setSelected(fsbModel.isFeatureIncluded());
                }
            });
        }
    }

    @Subscribe
    public void optionsChanged(OptionsChangedEvent changedEvent) {
        if (capitaVisible.get()) {
            capitaLicenceService.checkLicence();
        } else {
            backupModeUiController.initialise(featuresModel -> featuresModel.getCapitaModel().ifPresent(mode -> addCapitaMode()),
                    (error) -> LOGGER.error(strRes.getString("ui.features.query.failed"), error));
        }
    }

    @Subscribe
    public void removeCapitaConfig(RemoveCapitaConfigEvent event) {
        capitaTabs.forEach(tabbedPane::remove);
        singleSelectionModel.removeAllListeners();
        capitaVisible.set(false);
    }

    /**
     * The success handler first checks that it is running on the UI thread, since everything after
     * that touches Swing components.
     */
    public void addModes() {
        backupModeUiController.initialise(featuresModel -> {
                    uiPreconditions.checkUiThread();
                    LOGGER.info("Initialising backup view succeeded");
                    featuresModel.getFiltersModel().ifPresent(filtersUiController::loadModel);
                    // FSR counts as supported only when the features model carries an FSR model;
                    // the toggle then shows the state that model reports.
                    Optional<FsrTransferModel> fsrModelOptional = featuresModel.getFsrModel().getModel();
                    boolean fsrSupported = fsrModelOptional.isPresent();
                    if (fsrSupported) {
                        boolean fsrEnabled = fsrModelOptional.get().isEnabled();
                        fsrToggleButton.setSelected(fsrEnabled);
                        fsrToggleButton.setPressedIcon(uiImages.getIcon(fsrEnabled ? UiImage.TOGGLE_OFF_HOVER : UiImage.TOGGLE_ON_HOVER));
                    }
                    fsrPanel.setVisible(fsrSupported);
                    featuresModel.getLocalModel().ifPresent(m -> {
                        FilesUiPanel view = localSourceFactory.create(m);
                        // The numbers 1 to 8 passed to addMode give each mode a fixed rank; how
                        // they become tab positions when some modes are absent is left to
                        // ModePaneHelper.insert.
                        addMode(1, "ui.backup.computer.mode", uiImages.getIcon(UiImage.LOCAL_MODE), view.getUI());
                        // Selects the local-computer tab when it exists.
                        tabbedPane.setSelectedComponent(view.getUI());

                    });
                    featuresModel.getNetworkModel().ifPresent(m -> {
                        FilesUiPanel view = networkSourceFactory.create(m);
                        addMode(2, "ui.backup.networks.mode", uiImages.getIcon(UiImage.NETWORK_MODE), view.getUI());
                    });
                    featuresModel.getExchangeModel().ifPresent(m -> {
                        ExchangeUiView view = exchangeSourceFactory.create(m);
                        addMode(3, "ui.backup.exchange.mode", uiImages.getIcon(UiImage.EXCHANGE_MODE), view.getUI());
                    });
                    featuresModel.getSqlModel().ifPresent(m -> {
                        SqlUiView view = sqlSourceFactory.create(m);
                        addMode(4, "ui.backup.sql.mode", uiImages.getIcon(UiImage.SQL_MODE), view.getUI());
                    });
                    featuresModel.getVssModel().ifPresent(m -> {
                        // The VSS model is wrapped with GenericVssTransferModel.of before it is
                        // given to the factory.
                        GenericVssUiView view = genericVssBackupSourceFactory.create(com.jalvelio.dto.vss.GenericVssTransferModel.of(m));
                        addMode(5, "ui.backup.applications.mode", uiImages.getIcon(UiImage.WRITERS_MODE), view.getUI());
                    });
                    // Added last; addCapitaMode does nothing if the Capita tabs are already
                    // visible.
                    featuresModel.getCapitaModel().ifPresent(c -> addCapitaMode());
                    // Reset only after every tab is inserted, so Ctrl+F5 cannot start a new reload
                    // in the middle of a rebuild.
                    reloadComplete.getAndSet(true);
                    eventBus.post(new BackupModeInitialisationSucceededEvent());
                },
                throwable -> {
                    // The flag is reset here as well so Ctrl+F5 can retry; tabs cleared by a
                    // failed reload stay empty until then.
                    reloadComplete.getAndSet(true);
                    eventBus.post(new BackupModeInitialisationFailedEvent(throwable));
                }
        );
    }

    private void addCapitaMode() {
        if (!capitaVisible.get()) {
            // One icon is shared by the SIMS, FMS and Discover tabs.
            ImageIcon icon = uiImages.getIcon(UiImage.CAPITA_MODE);
            addCapitaModule(6, "ui.capita.sims.mode", simsController, icon);
            addCapitaModule(7, "ui.capita.fms.mode", fmsController, icon);
            addCapitaModule(8, "ui.capita.discover.mode", discoverController, icon);
            capitaVisible.set(true);
        }
    }

    /**
     * Wraps the given controller in a SimsView, inserts its tab, registers the view as a vetoable
     * listener for that tab's index, and records the component in capitaTabs.
     */
    private void addCapitaModule(int index, String titleKey, CapitaViewController viewController, ImageIcon icon) {
        SimsView simsView = new SimsView(strRes, uiImages, viewController, fileChooserFactory);
        JComponent ui = simsView.getUI();
        addMode(index, titleKey, icon, ui);
        // The index is read after addMode has inserted the tab; read earlier, indexOfComponent
        // would return -1.
        singleSelectionModel.addVetoableChangeListener(tabbedPane.indexOfComponent(ui), simsView);
        singleSelectionModel.setComponent(ui);
        capitaTabs.add(ui);
    }

    /**
     * Creates a new ModePaneHelper for each insert. Afterwards every tab's background, not only
     * the new one, is set to white, and the pane is revalidated and repainted so the changed tab
     * list is laid out and drawn.
     */
    private void addMode(int index, String titleKey, Icon icon, JComponent modeUI) {
        ModePaneHelper helper = new ModePaneHelper(tabbedPane, uiStyles);
        helper.insert(index, strRes.getString(titleKey), icon, modeUI);
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            tabbedPane.setBackgroundAt(i, Color.white);
        }
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    private void removeModes() {
        // Clearing capitaVisible before the tabs go is what lets the following addModes insert the
        // Capita tabs again.
        removeCapita();
        tabbedPane.removeAll();
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    private void removeCapita() {
        singleSelectionModel.removeAllListeners();
        capitaVisible.set(false);
    }

    /**
     * Returns the outer panel holding both the FSR panel and the tab pane, not the tab pane alone.
     */
    public JComponent getUI() {
        return tabPanel;
    }

    /**
     * Runs the "refresh" action of each tab component that has one, like F5 but for all tabs. An
     * IndexOutOfBoundsException ends the loop and is logged rather than passed on.
     */
    public void refreshModes() {
        try {
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                JComponent component = (JComponent) tabbedPane.getComponent(i);
                refreshMode(component);
            }
        } catch (IndexOutOfBoundsException ex) {
            LOGGER.error("Iterating over non-existent tab mode", ex);
        }
    }

    /**
     * Null components are skipped; the action gets a new ActionEvent with this class as its
     * source, id 0 and command "refresh".
     */
    private void refreshMode(final JComponent component) {
        if (component != null) {
            Action action = component.getActionMap().get("refresh");
            if (action != null) {
                action.actionPerformed(new ActionEvent(this, 0, "refresh"));
            }
        }
    }


}
