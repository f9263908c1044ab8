/*
 * Adapts the shared database form for adding an Oracle RMAN database. It builds one DatabaseUiView
 * with the "add" look and the Add controller, and exposes only the calls needed to show the form.
 * It also enables cancel, points the form at a tree location, and prefills fields from an existing
 * server-list entry.
 */
package com.jalvelio.ui.orarman;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.orarman.OracleRmanServerListTransferModel;
import com.jalvelio.ui.credentials.CredentialsUiFactory;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.jalvelio.ui.tt.TreeTableUiEntryWithDetail;

import org.springframework.stereotype.Component;

@Component
class AddDatabaseUiView {

    private final DatabaseUiView view;

    public AddDatabaseUiView(
            StringResource strRes,
            UiStyles uiStyles,
            UiImages uiImages,
            CredentialsUiFactory credentialsFactory,
            FileChooserFactory fileChooserFactory,
            DatabaseUiController.Add databaseUiController)
    {
        // The view is created once here and reused for every add; callers prepare it for each use
        // through reset and init.
        this.view = new DatabaseUiView(strRes, uiStyles, uiImages, credentialsFactory, fileChooserFactory, new DatabaseUiView.AddLook(), databaseUiController);
    }

    public java.awt.Component getUI() {
        return view.getUI();
    }

    public void setCancelEnabled(boolean enabled) {
        this.view.setCancelEnabled(enabled);
    }

    /**
     * Clears the form first so the path and tree entry set afterwards survive; the controller
     * later reads both back when committing or cancelling.
     */
    public void reset(TreePath sourcePath, TreeTableUiEntryWithDetail treeEntry) {
        this.view.reset();
        this.view.setSourcePath(sourcePath);
        this.view.setSource(treeEntry);
    }

    /**
     * Copies only user name, Oracle home, output path, connection type and connection name; the
     * password and port fields are left as they are.
     */
    public void init(OracleRmanServerListTransferModel.Database database) {
        this.view.setUsername(database.getUsername());
        this.view.setOracleHome(database.getOracleHome());
        this.view.setOutputPath(database.getOutputPath());
        this.view.setConnectionType(database.getConnectionType());
        this.view.setConnectionName(database.getConnectionName());
    }
}
