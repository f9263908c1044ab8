/*
 * Turns the prebuilt main frame into the running window. start, on the event dispatch thread, may
 * show the splash, then showMainWindow polls until the splash is painted. It then builds the tabs,
 * subscribes to the event bus, applies the start page, shows the frame, registers the task
 * controllers and releases the splash. After that, bus subscribers switch tabs and forward
 * restore, backup, snapshot and log events, each on the event dispatch thread. The exit subscriber
 * saves placement and state, stops the tasks and ends the JVM.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ModePaneHelper;
import com.jalvelio.ui.app.UiAppArguments;
import com.jalvelio.ui.app.UiAppSettings;
import com.jalvelio.ui.app.UiAppSettingsPersistence;
import com.jalvelio.ui.backup.BackupModeUI;
import com.jalvelio.ui.backup.progress.BackupCompletedEvent;
import com.jalvelio.ui.backup.progress.BackupProgressControllerFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.log.LogView;
import com.jalvelio.ui.log.ViewLogEvent;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.restore.RestorePanel;
import com.jalvelio.ui.restore.RestorePanelFactory;
import com.jalvelio.ui.restore.RestoreSourcePreparationUiController;
import com.jalvelio.ui.restore.RestoreStartedEvent;
import com.jalvelio.ui.restore.progress.RestoreProgressControllerFactory;
import com.jalvelio.ui.rollup.progress.RollupProgressControllerFactory;
import com.jalvelio.ui.splash.Splash;
import com.jalvelio.ui.splash.SplashFactory;
import com.jalvelio.ui.splash.SplashModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.snapshot.SnapshotImportChangeEvent;
import com.jalvelio.ui.tasks.TasksController;
import com.jalvelio.ui.update.UpdateController;
import com.jalvelio.ui.update.UpdateModel;
import com.jalvelio.ui.update.UpdateView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Fills the main window with its menu and the Backup, Restore and Log tabs, shows it on the event
 * dispatch thread, and saves its placement when the user exits.
 */
@Component
public class MainWindowStarter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainWindowStarter.class);

    private final MainWindowHolder mainWindowHolder;
    private final ObjectProvider<JMenuBar> menuBar;
    private final BackupModeUI backupModeUI;
    private final RestorePanelFactory restorePanelFactory;
    private final LogView logView;
    private final BackupAction backupAction;
    private final StringResource strRes;
    private final UiImages uiImages;
    private final UiStyles uiStyles;
    private final EventBus eventBus;
    private final UiAppArguments arguments;
    private final UiAppSettings settings;
    private final UiAppSettingsPersistence settingsPersistence;
    private final SplashFactory splashFactory;
    private final SplashModel splashModel;
    private final TasksController tasksController;
    private final BackupProgressControllerFactory backupProgressControllerFactory;
    private final RestoreProgressControllerFactory restoreProgressControllerFactory;
    private final RollupProgressControllerFactory rollupProgressControllerFactory;
    private final RestoreSourcePreparationUiController restoreSourcePreparationUiController;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    /**
     * modes and restorePanel are set only in showMainWindow and stay null until then;
     * restoreActive remembers whether the restore tab was selected at the last tab change.
     */
    private JTabbedPane modes;
    private RestorePanel restorePanel;
    private boolean restoreActive;

    @Autowired
    MainWindowStarter(MainWindowHolder mainWindowHolder, ObjectProvider<JMenuBar> menuBar, BackupModeUI backupModeUI,
            RestorePanelFactory restorePanelFactory, LogView logView, BackupAction backupAction,
            StringResource strRes, UiImages uiImages, UiStyles uiStyles, EventBus eventBus,
            UiAppArguments arguments, UiAppSettings settings, UiAppSettingsPersistence settingsPersistence,
            SplashFactory splashFactory, SplashModel splashModel, TasksController tasksController,
            BackupProgressControllerFactory backupProgressControllerFactory,
            RestoreProgressControllerFactory restoreProgressControllerFactory,
            RollupProgressControllerFactory rollupProgressControllerFactory,
            RestoreSourcePreparationUiController restoreSourcePreparationUiController,
            RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.mainWindowHolder = mainWindowHolder;
        this.menuBar = menuBar;
        this.backupModeUI = backupModeUI;
        this.restorePanelFactory = restorePanelFactory;
        this.logView = logView;
        this.backupAction = backupAction;
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.uiStyles = uiStyles;
        this.eventBus = eventBus;
        this.arguments = arguments;
        this.settings = settings;
        this.settingsPersistence = settingsPersistence;
        this.splashFactory = splashFactory;
        this.splashModel = splashModel;
        this.tasksController = tasksController;
        this.backupProgressControllerFactory = backupProgressControllerFactory;
        this.restoreProgressControllerFactory = restoreProgressControllerFactory;
        this.rollupProgressControllerFactory = rollupProgressControllerFactory;
        this.restoreSourcePreparationUiController = restoreSourcePreparationUiController;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    /**
     * Must run on the event dispatch thread.
     */
    public void start() {
        if (arguments.isSplashShown()) {
            splashFactory.create().setVisible(true);
        }
        showMainWindow();
    }

    /** Waits, without holding the event dispatch thread, until the splash has been painted. */
    private void showMainWindow() {
        if (!splashModel.isPainted()) {
            // A single-shot 20 ms timer re-runs this method from the event queue, so the splash
            // can paint between tries instead of the thread blocking in a loop.
            Timer wait = new Timer(20, e -> showMainWindow());
            wait.setRepeats(false);
            wait.start();
            return;
        }
        JFrame frame = mainWindowHolder.getFrame();
        // The menu bar is the MenuBar component; without one the frame has no menu bar.
        menuBar.ifAvailable(frame::setJMenuBar);

        // The restore panel's UI component is what identifies the restore tab, both in the change
        // listener and in the restore subscriber.
        restorePanel = restorePanelFactory.create(frame);
        modes = new JTabbedPane();
        ModePaneHelper helper = new ModePaneHelper(modes, uiStyles);
        helper.add(strRes.getString("ui.mode.backup"), uiImages.getIcon(UiImage.BACKUP_TB), backupModeUI.getUI());
        helper.add(strRes.getString("ui.mode.restore"), uiImages.getIcon(UiImage.RESTORE_TB), restorePanel.getUI());
        helper.add(strRes.getString("ui.mode.log"), uiImages.getIcon(UiImage.LOGS), logView.getUI());
        // The restore tab loads its backups only while it is the selected one.
        modes.addChangeListener(e -> {
            boolean restoreSelected = modes.getSelectedComponent() == restorePanel.getUI();
            // Only a real switch to or from the restore tab calls activate or deactivate, so going
            // from Backup to Log does not deactivate the panel again.
            if (restoreSelected != restoreActive) {
                restoreActive = restoreSelected;
                if (restoreSelected) {
                    restorePanel.activate();
                } else {
                    restorePanel.deactivate();
                }
            }
        });
        frame.getContentPane().add(modes);

        // Registration comes after modes and restorePanel exist, so no subscriber below sees them
        // null.
        eventBus.register(this);
        frame.addWindowListener(new MainWindowWindowListener(eventBus));
        backupModeUI.addModes();

        // "-show<page>" picks the first tab whose name starts with the page or begins the page,
        // e.g. "-showres", "-showlog" or "-showBackups".
        arguments.getStartPage().ifPresent(page -> {
            for (int i = 0; i < modes.getTabCount(); i++) {
                // Matching works both ways and stops at the first hit, and it is case sensitive.
                // Page res matches restore because restore starts with res, and page restorepoints
                // matches restore because it starts with restore.
                if (modeName(i).startsWith(page) || page.startsWith(modeName(i))) {
                    modes.setSelectedIndex(i);
                    break;
                }
            }
        });

        frame.setVisible(true);

        // The service's tasks are shown by kind, the kind being the task's class name. Progress
        // dialogs wait for each other; preparing a backup for browsing shows in the restore tab.
        tasksController.register("BackupTask", backupProgressControllerFactory.create(frame));
        tasksController.register("RestoreTask", restoreProgressControllerFactory.create(frame));
        tasksController.register("LocalCopyRollupTask", rollupProgressControllerFactory.create(frame));
        tasksController.register("RestoreSourcePreparationTask", restoreSourcePreparationUiController, false);
        tasksController.register("UpdateInstallTask",
                new UpdateController(new UpdateModel(restEndPoint, restTemplate), new UpdateView(frame, strRes)));
        tasksController.start();

        // The splash is disposed only when release hands one back.
        Splash splash = splashModel.release();
        if (splash != null) {
            splash.dispose();
        }
        if (arguments.isBackupNow()) {
            // A backup requested on the command line runs as if the menu action had fired, with
            // the frame as the event source.
            backupAction.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "backupnow"));
        }
    }

    private String modeName(int index) {
        // The names follow the order in which the three tabs were added; adding, removing or
        // reordering a tab must change this array too, or an index past its end throws.
        String[] names = {"backup", "restore", "log"};
        return names[index];
    }

    @Subscribe
    public void restore(RestoreEvent event) {
        // Guava's EventBus calls subscribers on the posting thread, so each handler hands its
        // Swing work to the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            // The tab is selected before restore runs, so the change listener has already
            // activated the panel when it was not selected.
            modes.setSelectedComponent(restorePanel.getUI());
            restorePanel.restore();
        });
    }

    /**
     * Shows the progress of a restore the restore tab started.
     */
    @Subscribe
    public void restoreStarted(RestoreStartedEvent event) {
        // The task id from the event picks which task the controller activates.
        SwingUtilities.invokeLater(() -> tasksController.activate(event.getTaskId()));
    }

    /** A finished backup is listed in the restore tab. */
    @Subscribe
    public void backupCompleted(BackupCompletedEvent event) {
        SwingUtilities.invokeLater(restorePanel::backupCompleted);
    }

    @Subscribe
    public void snapshotsChanged(SnapshotImportChangeEvent event) {
        SwingUtilities.invokeLater(restorePanel::snapshotsSetupChanged);
    }

    @Subscribe
    public void viewLog(ViewLogEvent event) {
        SwingUtilities.invokeLater(() -> {
            // Activation only decides whether the log tab is selected; the item is set from the
            // prefix and time in either case.
            if (event.isActivationRequested()) {
                modes.setSelectedComponent(logView.getUI());
            }
            logView.setItemFromEvent(event.getPrefix(), event.getTime());
        });
    }

    /**
     * Saves the window's placement and state, then ends the program.
     */
    @Subscribe
    public void exit(ExitEvent event) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = mainWindowHolder.getFrame();
            int state = frame.getExtendedState();
            // The iconified bit is cleared so the next start is not minimized: a maximized and
            // iconified frame, state 7 (MAXIMIZED_BOTH 6 plus ICONIFIED 1), is saved as 6.
            settings.setExtendedState(state & ~Frame.ICONIFIED);
            // Bounds are saved only when neither maximized bit is set, which keeps the last normal
            // placement; a frame maximized in one direction only skips the save as well.
            if ((state & Frame.MAXIMIZED_BOTH) == 0) {
                Rectangle bounds = frame.getBounds();
                settings.setPlacement(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            try {
                settingsPersistence.save(settings);
            } catch (IOException ex) {
                // A failed save is only logged, and shutdown carries on.
                LOGGER.warn("Could not save the window settings", ex);
            }
            // Tasks stop and the frame is disposed before System.exit ends the JVM with status 0.
            tasksController.stop();
            frame.dispose();
            System.exit(0);
        });
    }
}
