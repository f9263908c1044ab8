package com.jalvelio.ui.restore.setup;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.filechooser.FileChooserFactory;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Dialog window for restore settings.
 */
public class RestoreSetupDialog extends JDialog implements RestoreSetupView
{
    private final RestoreSetupUI ui;
    private final StringResource strRes;
    private RestoreSetupController controller;
    private final FileChooserFactory fileChooserFactory;

    /**
     * Creates dialog.
     *
     * @param owner parent window.
     * @param strRes string resource service.
     * @param fileChooserFactory file chooser service.
     */
    RestoreSetupDialog(Frame owner, StringResource strRes, FileChooserFactory fileChooserFactory)
    {
        // A modal dialog: setVisible(true) blocks the caller until the dialog is hidden.
        super(owner, true);

        this.strRes = strRes;
        this.fileChooserFactory = fileChooserFactory;

        // Set the window properties for JDialog
        setTitle(strRes.getString("ui.restore.options"));
        // Closing through the window frame does not hide the dialog directly. The window listener
        // below routes it through controller.cancel(), which closes the view.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Generate a new object to initialise the RestoreSetupUI
        // And pass the callback object to the RestoreSetupUI constructor
        ui = new RestoreSetupUI(new InternalRestoreSetupUICallback(), strRes);

        // Set the layout for the view by adding the relevant UI component to the contentPane
        JComponent content = ui.getContent();
        // Escape cancels from any focused child of the content. Like the window listener, this
        // needs setController to have been called first.
        content.registerKeyboardAction(e -> controller.cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        setContentPane(content);

        // So that the GUI acquires the preferred size of the assigned layout
        pack();

        // Ensure the window appears in the centre of the owner
        setLocationRelativeTo(owner);

        // Before dismissing the window, trap the request, call into the controller
        // to allow for cancelled tasks, and then close the window when the controller
        // has issued the cancellation request.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                controller.cancel();
            }
        });
    }

    /**
     * Associates a controller with the dialog.
     *
     * @param controller element to associate.
     */
    void setController(RestoreSetupController controller)
    {
        this.controller = controller;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void display()
    {
        // Position the dialog in the middle of the owning window
        setLocationRelativeTo(getOwner());

        // Display the UI
        setVisible(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // Closedown logic for the View
        ui.close();

        // Hide the view
        setVisible(false);
    }

    /**
     * Hides the dialog without calling ui.close(), unlike close(). The message box is parented to
     * the owner because this dialog is already hidden by then.
     */
    @Override
    public void error(String message)
    {
        // Display an error and close the view
        error(getOwner(), message);
        // This runs before the queued message box appears, so the dialog is gone when the error
        // shows.
        setVisible(false);
    }

    private void error(Component parent, String message)
    {
        // Show the error message in a dialog box on the event dispatch thread
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, strRes.getString("ui.restore.error"),
                JOptionPane.ERROR_MESSAGE));
    }

    @Override
    public void setRestoreEnabled(boolean enabled)
    {
        // Set enabled property of the UI
        ui.setRestoreButtonEnabled(enabled);
    }

    @Override
    public boolean isOriginalTargetSelected()
    {
        return ui.isOriginalTargetSelected();
    }

    @Override
    public boolean isRestoreExtraEnabled()
    {
        return ui.isRestoreExtraChecked();
    }

    @Override
    public void setRestoreExtraEnabled(boolean enabled)
    {
        // Allow the view to modify the checked state of the restore extra option
        ui.setRestoreExtraChecked(enabled);
    }

    @Override
    public boolean isRestoreEmptyEnabled()
    {
        return ui.isRestoreEmptyChecked();
    }

    @Override
    public void setRestoreEmptyEnabled(boolean enabled)
    {
        // Allow the view to modify the checked state of the restore empty option
        ui.setRestoreEmptyChecked(enabled);
    }

    @Override
    public boolean isOverwriteEnabled()
    {
        return ui.isOverwriteChecked();
    }

    @Override
    public void setOverwriteEnabled(boolean enabled)
    {
        // Allow the view to modify the checked state of the overwrite option
        ui.setOverwriteChecked(enabled);
    }

    @Override
    public void setOriginalTargetSelected(boolean selected)
    {
        // Allow the view to programmatically select the original location
        ui.setOriginalTargetSelected(selected);
    }

    @Override
    public boolean isVerifyEnabled()
    {
        return ui.isVerifyChecked();
    }

    @Override
    public void setVerifyEnabled(boolean enabled)
    {
        // Allow the view to modify the checked state of the verify option
        ui.setVerifyChecked(enabled);
    }

    @Override
    public String getRestorePath()
    {
        return ui.getRestorePath();
    }

    @Override
    public void setRestorePath(String path)
    {
        // Update the restore path field from the controller
        ui.setRestorePath(path);
    }

    private class InternalRestoreSetupUICallback implements RestoreSetupUICallback
    {
        @Override
        public void restoreTargetChanged()
        {
            // The callback from RestoreSetupUI to update the state of the restore path field from the View
            ui.setRestorePathEnabled(!ui.isOriginalTargetSelected());

            // Let the controller update the restore button state
            controller.restoreTargetChanged();
        }

        @Override
        public void browseClicked()
        {
            // The callback from RestoreSetupUI to display the file chooser and allow the user to browse the file system
            JFileChooser fc = fileChooserFactory.createFileChooser();
            fc.setDialogTitle(strRes.getString("ui.restore.select.directory"));
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(false);
            fc.setAcceptAllFileFilterUsed(false);
            String restorePath = ui.getRestorePath();
            // Preselects the directory currently typed in the path field, even if that field is
            // empty.
            fileChooserFactory.selectDir(fc, restorePath);

            int ret = fc.showDialog(RestoreSetupDialog.this, strRes.getString("ui.file.chooser.select"));
            // Any other result, such as cancel or an error, leaves the path unchanged.
            if (ret == JFileChooser.APPROVE_OPTION)
            {
                File selectedDir = fc.getSelectedFile();
                ui.setRestorePath(selectedDir.toString()); // update, old value not important
            }
        }

        @Override
        public void restoreClicked()
        {
            // The callback from RestoreSetupUI to initiate the restore process via the controller
            controller.restore();
        }

        @Override
        public void cancelClicked()
        {
            // The callback from RestoreSetupUI to trigger the UI closure through the controller
            controller.cancel();
        }

        @Override
        public void toggleAdvancedOptions()
        {
            // The callback from RestoreSetupUI to show the advanced options by simply shrinking or expanding the UI
            ui.setShowAdvancedOptions(!ui.isShowAdvancedOptions());
            // Re-packs so the dialog takes the preferred size for the new advanced-options state.
            pack();
        }
    }
}
