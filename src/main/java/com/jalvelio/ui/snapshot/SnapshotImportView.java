/*
 * Builds the restore options panel. It holds a titled from-disk group with a checkbox that turns
 * the showing of on-disk snapshots on or off and a FolderBrowsePanel for their location, plus OK
 * and Cancel buttons. Settings are read through one transaction begun in the constructor and
 * written back through it on OK, while Cancel only posts the dispose event. After every OK attempt
 * a SnapshotImportChangeEvent is posted on the bus.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.google.common.eventbus.EventBus;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * The component in the Restore dialog that is visible to the user.
 */
class SnapshotImportView {

    private final JPanel root;
    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiSnapshotSettings uiSnapshotSettings;

    private JCheckBox snapshotsShownCheckBox;
    private FolderBrowsePanel snapshotsPathPanel;
    /**
     * Begun once per view; OK writes into it and commits, Cancel leaves it uncommitted.
     */
    private UiSettingsTransaction transaction;

    SnapshotImportView(final StringResource strRes, final ConnectedUiSettings settings, final EventBus eventBus,
                       final UiSnapshotSettings uiSnapshotSettings, final FileChooserFactory fileChooserFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.uiSnapshotSettings = uiSnapshotSettings;

        //root
        this.root = new JPanel();
        this.root.setLayout(new MigLayout("fillx"));

        //content
        final JPanel content = new JPanel(new MigLayout());
        // Fixed 450px width for the content, which grows horizontally with the root's fillx.
        this.root.add(content, "width 450px, growx");

        //from disk panel
            final JPanel fromDiskPanel = new JPanel(new MigLayout());
            fromDiskPanel.setBorder(createCommonBorder(strRes.getString("ui.snapshot.from.disk")+" "));
        content.add(fromDiskPanel, "width 100%, wrap");

        this.snapshotsShownCheckBox = new JCheckBox(strRes.getString("ui.snapshot.show.restores.on.disk"));
        this.snapshotsShownCheckBox.setVerticalTextPosition(JCheckBox.TOP);
        fromDiskPanel.add(this.snapshotsShownCheckBox, "wrap");

        this.snapshotsPathPanel = new FolderBrowsePanel(strRes, strRes.getString("ui.snapshot.location"), fileChooserFactory);
        fromDiskPanel.add(this.snapshotsPathPanel, "width 100%");

        //buttons panel
        final JPanel buttonPanel = new JPanel();
        content.add(buttonPanel, "align center");
        final JButton okButton = new JButton(strRes.getString("ui.ok"));
        buttonPanel.add(okButton, "split 2");
        final JButton cancelButton = new JButton(strRes.getString("ui.cancel"));
        buttonPanel.add(cancelButton, "wrap");

        // Event Wiring
        this.snapshotsShownCheckBox.addActionListener(e -> snapshotsPathPanel.setEnabled(snapshotsShownCheckBox.isSelected()));

        // Settings
        this.transaction = settings.beginTransaction();
        final boolean selected = uiSnapshotSettings.getSnapshotDiskRestoreShowSetting().getValue(transaction);
        this.snapshotsShownCheckBox.setSelected(selected);
        // setSelected above sends no action event, so the path panel's initial enabled state is
        // set by hand.
        this.snapshotsPathPanel.setEnabled(this.snapshotsShownCheckBox.isSelected());
        this.snapshotsPathPanel.setFolderPath(uiSnapshotSettings.getSnapshotDiskRestorePathSetting().getValue(transaction));

        okButton.addActionListener(e -> onOk());
        cancelButton.addActionListener(e -> onCancel());
    }

    /**
     * Surrounds the title with a space on each side and adds a 3-pixel empty inset inside the
     * titled line so the content does not touch it.
     */
    private Border createCommonBorder(final String title)
    {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(" "+title+" "),
            BorderFactory.createEmptyBorder(3,3,3,3));
    }


    JComponent getUI() {
        return this.root;
    }

    private void onOk() {
        try {
            final boolean selected = snapshotsShownCheckBox.isSelected();
            uiSnapshotSettings.getSnapshotDiskRestoreShowSetting().setValue(transaction, selected);
            // The path is written only when the checkbox is selected; otherwise the stored path
            // stays as it was, even if the field was edited.
            if (selected) {
                final String path = snapshotsPathPanel.getFolderPath();
                uiSnapshotSettings.getSnapshotDiskRestorePathSetting().setValue(transaction, path);
            }
            transaction.commit();
            // The dialog is asked to close only after a successful commit; on failure the error
            // message appears and the dialog stays open.
            eventBus.post(new SnapshotImportDialogDisposeEvent());
        } catch (final Exception ee) {
            JOptionPane.showMessageDialog(this.getUI(), this.strRes.getString("ui.snapshot.could.not.save.settings"), this.strRes.getString("ui.snapshot.io.error"), JOptionPane.ERROR_MESSAGE);
        }
        // Posted on both outcomes, after a successful commit or after the error message.
        eventBus.post(new SnapshotImportChangeEvent());

    }

    private void onCancel() {
        eventBus.post(new SnapshotImportDialogDisposeEvent());
    }
}
