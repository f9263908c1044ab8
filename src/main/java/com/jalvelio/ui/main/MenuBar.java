/*
 * Spring-built main menu bar with File, Tools and Help menus. Each item is wired to an injected
 * action, with labels and mnemonics read from the string resource. Platform checks shape the
 * layout. On macOS the options, about and exit entries are left out and are instead reached
 * through the Apple application menu via ApplicationProxy, and the instant data entry appears only
 * on Windows. The bar registers itself on the event bus, and its subscriber methods later show or
 * hide the archive and insight scan items and enable the instant data item as licence and settings
 * events arrive.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.about.AboutAction;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.archiving.ArchiveAction;
import com.jalvelio.ui.archiving.ArchiveLicenceChangeEvent;
import com.jalvelio.ui.backup.size.SizeAction;
import com.jalvelio.ui.insight.InsightScanAction;
import com.jalvelio.ui.insight.InsightScanActionChangeEvent;
import com.jalvelio.ui.insight.InsightUiUtils;
import com.jalvelio.ui.instantdata.InstantDataAction;
import com.jalvelio.ui.instantdata.InstantDataSettingsChangeEvent;
import com.jalvelio.ui.macos.ApplicationListenerProxy;
import com.jalvelio.ui.macos.ApplicationProxy;
import com.jalvelio.ui.model.UiBrand;
import com.jalvelio.ui.selection.report.generator.GenerateReportAction;
import com.jalvelio.ui.snapshot.SnapshotExportAction;
import com.jalvelio.ui.snapshot.SnapshotImportAction;
import com.jalvelio.ui.update.UpdateAction;
import com.jalvelio.ui.wizard.account.AccountWizardAction;
import com.jalvelio.ui.wizard.backup.BackupWizardAction;
import com.jalvelio.ui.wizard.setup.SetupWizardAction;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MenuBar extends JMenuBar {

    private final StringResource stringResource;
    /**
     * These items and separators are kept as fields because event handlers toggle them after
     * construction; each one starts hidden.
     */
    private final JMenuItem scanMenuItem;
    private final java.awt.Component insightSeperator;
    private final JMenuItem archiveMenuItem;
    private final java.awt.Component archiveSeperator;
    
    /**
     * Not final because it is assigned only on Windows; elsewhere it stays null, and the instant
     * data handler checks for that.
     */
    private JMenuItem instantDataMenuItem;

    private String getResourceString(String resourceKey) {
        return stringResource.getString(resourceKey);
    }

    /**
     * Uses the first character of the resource text, so a text of "File" gives 'F'; the resource
     * must not be empty, or charAt(0) throws.
     */
    private char getResourceMnemonic(String resourceKey) {
        return getResourceString(resourceKey).charAt(0);
    }
    
    @Autowired
    MenuBar(StringResource stringResource,
        UiBrand uiBrand,
        EventBus eventBus,
        UiDeveloperMode featureFlags,
        ScheduleBackupAction scheduleBackupAction,
        SetupWizardAction setupWizardAction,
        AccountWizardAction accountWizardAction,
        BackupWizardAction backupWizardAction,
        SnapshotExportAction snapshotExportAction,
        SnapshotImportAction snapshotImportAction,
        OptionsAction optionsAction,
        AboutAction aboutAction,
        ApiAction apiAction,
        UpdateAction updateAction,
        BackupAction backupAction,
        ArchiveAction archiveAction,
        RestoreAction restoreAction,
        SizeAction sizeAction,
        ExitAction exitAction,
        IconLegend iconLegend,
        GenerateReportAction generateReportAction,
        InsightScanAction insightScanAction,
        InstantDataAction instantDataAction) {
        this.stringResource = stringResource;

        // Registers this bar so that its @Subscribe methods receive archive, insight and instant
        // data events. Guava's EventBus also finds private annotated methods.
        eventBus.register(this);
        
        JMenu fileMenu = new JMenu(getResourceString("ui.menu.file"));
        JMenu toolsMenu = new JMenu(getResourceString("ui.menu.tools"));
        JMenu viewMenu = new JMenu(getResourceString("ui.menu.view"));
        JMenu helpMenu = new JMenu(getResourceString("ui.menu.help"));
        JMenuItem item;
        
        setBorder(BorderFactory.createEmptyBorder());

        fileMenu.setMnemonic(getResourceMnemonic("ui.menu.file.mnemonic"));
        fileMenu.setName("fileMenu");
        
        toolsMenu.setMnemonic(getResourceMnemonic("ui.menu.tools.mnemonic"));
        toolsMenu.setName("settingsMenu");
        
        viewMenu.setMnemonic(getResourceMnemonic("ui.menu.view.mnemonic"));
        viewMenu.setName("viewMenu");
        
        helpMenu.setMnemonic(getResourceMnemonic("ui.menu.help.mnemonic"));
        helpMenu.setName("helpMenu");
        
        // JMenu.add(Action) builds the item from the action; the text and mnemonic are then
        // replaced with the resource values.
        item = toolsMenu.add(scheduleBackupAction);
        item.setMnemonic(getResourceMnemonic("ui.menu.tools.auto.backups.mnemonic"));
        item.setText(getResourceString("ui.menu.tools.auto.backups"));

        // add Wizards submenu
        item = new JMenu(getResourceString("ui.menu.tools.wizards"));
        // From here on, item holds the Wizards submenu, so the wizard entries below are added
        // inside it rather than to the Tools menu.
        item.setMnemonic(getResourceMnemonic("ui.menu.tools.wizards.mnemonic"));
        toolsMenu.add(item);
        
        
        // The setup wizard only appears when the system property jalvelio.dev equals "true",
        // ignoring case. It is absent by default.
        if (System.getProperty("jalvelio.dev", "false").equalsIgnoreCase("true")) {
            JMenuItem setupWizardMenuItem = new JMenuItem(setupWizardAction);
            setupWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.setup.mnemonic"));
            item.add(setupWizardMenuItem);
        }
        
        // The account and backup wizard entries are added on every platform, whatever the dev
        // property says.
        JMenuItem actionWizardMenuItem = new JMenuItem(accountWizardAction);
        actionWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.account.mnemonic"));
        item.add(actionWizardMenuItem);

        JMenuItem backupWizardMenuItem = new JMenuItem(backupWizardAction);
        backupWizardMenuItem.setMnemonic(getResourceMnemonic("ui.menuitem.tools.wizards.backup.mnemonic"));
        item.add(backupWizardMenuItem);
        
        toolsMenu.addSeparator();
        
        // add Snapshot submenu
        JMenu snapshotMenu = new JMenu(getResourceString("ui.menu.snapshot"));
        snapshotMenu.setMnemonic(getResourceMnemonic("ui.menu.snapshot.mnemonic"));
        snapshotMenu.setName("Snapshot");
        toolsMenu.add(snapshotMenu);
        
        // The export and import items carry distinct action commands, "snapshot" and "recover",
        // which their listeners receive in the ActionEvent.
        item = new JMenuItem(getResourceString("ui.menuitem.snapshot.export.backup"));
        item.setActionCommand("snapshot");
        item.setName("Snapshot");
        item.addActionListener(snapshotExportAction);
        snapshotMenu.add(item);
        
        item = new JMenuItem(getResourceString("ui.menuitem.snapshot.import.restore"));
        item.setActionCommand("recover");
        item.setName("Recover");
        item.addActionListener(snapshotImportAction);
        snapshotMenu.add(item);

        // On macOS there is no options item; Preferences in the application menu calls
        // optionsAction through the listener installed further down.
        if (!Platform.isMac()) {
            JMenuItem options = new JMenuItem(optionsAction);
            options.setMnemonic(getResourceMnemonic("ui.menu.tools.options.mnemonic"));
            toolsMenu.add(options);
        }

        // add Help menu entries
        
        helpMenu.add(iconLegend);
        
        helpMenu.addSeparator();
        
        item = new JMenuItem(getResourceString("ui.update"));
        item.setActionCommand("UpdateCheck");
        item.addActionListener(updateAction);
        item.setMnemonic(getResourceMnemonic("ui.menuitem.help.update.mnemonic"));
        helpMenu.add(item);

        // Visible only while the UI_SHOW_BROWSE_API flag is enabled. The item re-checks the flag
        // on each developer-mode change event, so it can appear or vanish at run time.
        item = new FeatureFlagMenuItem(getResourceString("ui.menuitem.help.browse.api"), BetaFeatureFlag.UI_SHOW_BROWSE_API).evaluateFlag(featureFlags).registerWith(eventBus);
        item.addActionListener(apiAction);
        item.setMnemonic(getResourceMnemonic("ui.menuitem.help.browse.api.mnemonic"));
        helpMenu.add(item);
        
        if (!Platform.isMac()) {
            // The label joins the about text and the brand name with a space, for example "About"
            // and "Acme" give "About Acme".
            item = new JMenuItem(getResourceString("ui.menuitem.help.about") + " " + uiBrand.getBrandName());
            item.setActionCommand("About Letsbackup");
            item.addActionListener(aboutAction);
            item.setMnemonic(getResourceMnemonic("ui.menuitem.help.about.mnemonic"));
            helpMenu.add(item);
        }
        
        // add File menu backup/restore related entries
        fileMenu.add(backupAction);
        fileMenu.add(sizeAction);
        fileMenu.add(generateReportAction);
        fileMenu.addSeparator();
        
        // The restore item keeps restoreAction's behaviour but takes its text and mnemonic from
        // resources.
        item = fileMenu.add(restoreAction);
        item.setText(getResourceString("ui.menu.file.restore"));
        item.setMnemonic(getResourceMnemonic("ui.menu.file.restore.mnemonic"));
        
        if (Platform.isWindows()) {
            // Stays null on macOS and Linux; handleInstantDataLicenceChanged relies on that to
            // skip the update.
            instantDataMenuItem = fileMenu.add(instantDataAction);
        }
        
        // archive is only visible if licensed
        archiveSeperator = fileMenu.add(new JPopupMenu.Separator());
        archiveSeperator.setVisible(false);
        
        item = fileMenu.add(archiveAction);
        item.setVisible(false);
        item.setMnemonic(getResourceMnemonic("ui.menu.file.archive.mnemonic"));
        archiveMenuItem = item;

        // Hidden until an insight scan change event reaches InsightUiUtils through
        // handleInsightScanChanged.
        insightSeperator = fileMenu.add(new JPopupMenu.Separator());
        insightSeperator.setVisible(false);
        
        item = fileMenu.add(insightScanAction);
        item.setVisible(false);
        scanMenuItem = item;
        
        // Exit sits in the File menu on every platform except macOS, where Quit in the application
        // menu calls exitAction instead.
        if (!Platform.isMac()) {
            fileMenu.addSeparator();
            fileMenu.add(exitAction);
        } else {
            // hook the macOS application menu (Quit, Preferences, About) into our actions
            ApplicationProxy application = ApplicationProxy.getApplication();
            // getApplication returns null when the Apple classes are unavailable; in that case no
            // application menu hooks are installed, and Quit, Preferences and About get no action
            // here.
            if (application != null) {
                application.setEnabledPreferencesMenu(true);
                application.setEnabledAboutMenu(true);
                // Each override runs the matching action with a synthetic event whose source is
                // the owning menu, then returns true, which the listener proxy passes to
                // setHandled. Any handler not overridden keeps the default false.
                application.addApplicationListener(new ApplicationListenerProxy() {
                    @Override
                    public boolean handleQuit() {
                        exitAction.actionPerformed(new ActionEvent(fileMenu, 0, "exit"));
                        return true;
                    }

                    @Override
                    public boolean handlePreferences() {
                        optionsAction.actionPerformed(new ActionEvent(toolsMenu, 0, "options"));
                        return true;
                    }

                    @Override
                    public boolean handleAbout() {
                        aboutAction.actionPerformed(new ActionEvent(helpMenu, 0, "about"));
                        return true;
                    }
                });
            }
        }

        // add menus
        add(fileMenu);
        add(toolsMenu);
        add(helpMenu);
    }
    
    @Subscribe
    private void handleArchiveLicenceChanged(ArchiveLicenceChangeEvent event) {
        // The item and its separator follow the same licence flag, so they are never shown apart.
        archiveMenuItem.setVisible(event.isLicensed());
        archiveSeperator.setVisible(event.isLicensed());
    }

    @Subscribe
    private void handleInsightScanChanged(InsightScanActionChangeEvent event) {
        // Visibility and text for the scan item and its separator are decided by InsightUiUtils
        // from the event.
        InsightUiUtils.handleComponentChange(event, scanMenuItem, insightSeperator, stringResource);
    }
    
    @Subscribe
    private void handleInstantDataLicenceChanged(InstantDataSettingsChangeEvent event) {
        // Null off Windows, where no instant data item exists, so the event is ignored there.
        if (instantDataMenuItem != null) {
            instantDataMenuItem.setEnabled(event.isEnable());
            // When the event carries no tooltip, the generic ui.instant.data.tooltip text is used
            // instead.
            String tooltip = event.getTooltip().orElseGet(
                () -> stringResource.getString("ui.instant.data.tooltip")
            );
            instantDataMenuItem.setToolTipText(tooltip);
        }
    }

    /**
     * Menu item whose visibility follows a single beta feature flag. evaluateFlag sets the initial
     * state, and registerWith subscribes the item so that later developer-mode change events
     * update it. Both return this so they can be chained onto the constructor.
     */
    private static class FeatureFlagMenuItem extends JMenuItem {
        private final BetaFeatureFlag flag;
        FeatureFlagMenuItem(String text, BetaFeatureFlag flag) {
            super(text);
            this.flag = flag;
        }

        FeatureFlagMenuItem evaluateFlag(UiDeveloperMode featureFlags) {
            setVisible(featureFlags.isFeatureEnabled(flag));
            return this;
        }

        FeatureFlagMenuItem registerWith(EventBus eventBus) {
            eventBus.register(this);
            return this;
        }

        @Subscribe
        private void handleFeatureFlagsChanged(UiDeveloperMode.ChangeEvent event) {
            setVisible(event.getFeatureFlags().isFeatureEnabled(flag));
        }
    }
}
