/*
 * Builds the snapshot backup settings panel and persists its choices. The constructor opens one
 * settings transaction, seeds the checkboxes and destination path from it, and wires the buttons.
 * OK and Backup now both run save(), which validates, writes every snapshot setting into that
 * transaction and commits it; Cancel never writes or commits. Closing is requested by posting
 * SnapshotExportDialogDisposeEvent on the bus rather than by touching the dialog. Backup now also
 * forwards its click to the injected BackupAction once the commit succeeds.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.main.BackupAction;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.google.common.eventbus.EventBus;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SnapshotExportView {

    /**
     * Opened once per view and shared by loading, save() and commit; Cancel leaves it uncommitted.
     */
    private final UiSettingsTransaction transaction;
    private static final Logger log = LoggerFactory.getLogger(SnapshotExportView.class);
    private final BackupAction backupAction;
    private final StringResource strRes;
    private final UiSnapshotSettings uiSnapshotSettings;
    private final EventBus eventBus;

    private final JPanel content;
    private final JButton okButton;
    private JCheckBox backupCheckBox;
    private JCheckBox fullCheckBox;
    private JCheckBox verifyCheckBox;
    private FolderBrowsePanel destinationPanel;
    private JButton backupNowButton;
    private JLabel fullBackupFlavour;
    private final FileChooserFactory fileChooserFactory;


    SnapshotExportView(final BackupAction backupAction, final StringResource strRes, final UiStyles uiStyles,
            final UiSnapshotSettings uiSnapshotSettings, final EventBus eventBus, final ConnectedUiSettings settings, final FileChooserFactory fileChooserFactory) {
        this.backupAction = backupAction;
        this.strRes = strRes;

        this.uiSnapshotSettings = uiSnapshotSettings;
        this.backupCheckBox = new JCheckBox(strRes.getString("ui.snapshot.next.backup.snapshot"));

        this.eventBus = eventBus;

        transaction = settings.beginTransaction();

        this.fileChooserFactory = fileChooserFactory;

        backupCheckBox.setSelected(uiSnapshotSettings.getSnapshotBackupEnabledSetting().getValue(transaction));
        // Action events come only from user clicks, not from setSelected, which is why
        // enableComponents is also called explicitly once all components exist.
        backupCheckBox.addActionListener(e -> enableComponents(backupCheckBox.isSelected()));

        fullCheckBox = new JCheckBox(strRes.getString("ui.snapshot.force.a.full.backup"));
        fullCheckBox.setSelected(uiSnapshotSettings.getSnapshotBackupFullModeSetting().getValue(transaction));

        fullBackupFlavour = new JLabel(strRes.getString("ui.snapshot.a.full.backup.contains.the.latest.version.of.all.selected.files"));
        fullBackupFlavour.setFont(fullBackupFlavour.getFont().deriveFont(Font.ITALIC));

        verifyCheckBox = new JCheckBox(strRes.getString("ui.snapshot.verify.snapshot"));
        verifyCheckBox.setSelected(uiSnapshotSettings.getSnapshotDiskBackupVerifySetting().getValue(transaction));
        // Stays hidden, yet its loaded value is still written back on save, so the stored verify
        // setting is kept as it was.
        verifyCheckBox.setVisible(false);

        destinationPanel = new FolderBrowsePanel(strRes, strRes.getString("ui.snapshot.destination"), this.fileChooserFactory);
        destinationPanel.setFolderPath(uiSnapshotSettings.getSnapshotDiskBackupPathSetting().getString(transaction));
        destinationPanel.setCurrentDirectory(new File(System.getProperty("java.io.tmpdir")));

        backupNowButton = new JButton(strRes.getString("ui.snapshot.backup.now"));
        backupNowButton.addActionListener(this::onBackupNowExecuted);

        okButton = new JButton(strRes.getString("ui.ok"));
        okButton.addActionListener(e -> onOkExecuted());

        final JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
        // Uses the first character of the localized mnemonic string; an empty string would throw
        // StringIndexOutOfBoundsException.
        cancelButton.setMnemonic(strRes.getString("ui.cancel.mnemonic").charAt(0));
        cancelButton.addActionListener(e -> onCancelExecuted());

        // Must run after destinationPanel and backupNowButton are created, since enableComponents
        // dereferences them; it makes the initial enabled state match the loaded backup setting.
        enableComponents(backupCheckBox.isSelected());


        // One fill column and three rows; the push gap before the third row keeps the button row
        // at the bottom when the dialog grows.
        this.content = new JPanel(new MigLayout("fill", "[fill]", "[][]push[]"));



        final JPanel center = new JPanel(new MigLayout("ins 0, fillx", "[fill]"));
        final JPanel bottom = new JPanel(new MigLayout("ins 0", "push[][][]"));

        center.add(destinationPanel, "growx, wrap");
        center.add(fullCheckBox, "hidemode 3, wrap");
        center.add(fullBackupFlavour, "gap left 21, hidemode 3, wrap");
        center.add(verifyCheckBox, "hidemode 3, wrap");


        bottom.add(backupNowButton, "skip");
        bottom.add(okButton, "");
        bottom.add(cancelButton, "");

        content.add(backupCheckBox, "wrap");
        content.add(center, "gapleft "+uiStyles.getOptionsCheckboxInset()+", wrap");
        content.add(bottom, "gaptop 10");

    }

    /**
     * With backup disabled any path, even an empty one, is accepted; otherwise only an empty path
     * is rejected, with an error dialog over the panel, so whitespace-only text passes because
     * only the length is checked.
     */
    private boolean validatePanel() {
        // If backup is disabled - ok
        if(!backupCheckBox.isSelected()) {
            return true;
        }

        // If no target selected
        final String path = destinationPanel.getFolderPath();
        if(path.length() == 0) {
            JOptionPane.showMessageDialog(content, strRes.getString("ui.snapshot.err.valid.folder.for.the.snapshot.backup"), strRes.getString("ui.snapshot.err.invalid.folder"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Any exception from commit is shown in a dialog and turned into false, so callers post no
     * dispose event and the dialog stays open.
     */
    private boolean saveSettings() {
        try {
            transaction.commit();

            return true;
        } catch (final Exception io) {
            JOptionPane.showMessageDialog(content, strRes.getString("ui.snapshot.could.not.save.settings"), strRes.getString("ui.snapshot.io.error"), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    private boolean save() {
        if(!validatePanel()) {
            return false;
        }

        uiSnapshotSettings.getSnapshotBackupEnabledSetting().setValue(transaction, backupCheckBox.isSelected());
        // Full mode is stored only together with backup: backup off with full ticked stores false.
        uiSnapshotSettings.getSnapshotBackupFullModeSetting().setValue(transaction, backupCheckBox.isSelected()&&fullCheckBox.isSelected());
        uiSnapshotSettings.getSnapshotDiskBackupVerifySetting().setValue(transaction, verifyCheckBox.isSelected());
        // The disk destination is always selected and the server destination always cleared,
        // whatever their previous values.
        uiSnapshotSettings.getSnapshotServerBackupSetting().setValue(transaction, false);
        uiSnapshotSettings.getSnapshotDiskBackupSetting().setValue(transaction, true);
        uiSnapshotSettings.getSnapshotDiskBackupPathSetting().setValue(transaction, destinationPanel.getFolderPath());

        return saveSettings();
    }

    private void onBackupNowExecuted(final ActionEvent e) {
        log.debug("Backup now executed.");
        if (save()) {
            // The dispose event is posted before the backup starts, so the dialog is asked to
            // close first and the backup runs with the settings just committed.
            eventBus.post(new SnapshotExportDialogDisposeEvent());
            backupAction.actionPerformed(e);
        }
    }

    private void onOkExecuted() {
        log.debug("OK executed.");
        if (save()) {
            eventBus.post(new SnapshotExportDialogDisposeEvent());
        }
    }

    private void onCancelExecuted() {
        log.debug("Close executed.");
        eventBus.post(new SnapshotExportDialogDisposeEvent());
    }


    /**
     * Greys out everything that matters only when snapshot backup is on; the backup checkbox
     * itself and OK and Cancel stay enabled.
     */
    private void enableComponents(final boolean enabled) {
        fullCheckBox.setEnabled(enabled);
        fullBackupFlavour.setEnabled(enabled);
        verifyCheckBox.setEnabled(enabled);
        destinationPanel.setEnabled(enabled);
        backupNowButton.setEnabled(enabled);
    }

    JButton getDefaultButton() {
        return okButton;
    }

    JComponent getUI() {
        return content;
    }

}
