/*
 * Exposes the generic VSS writer feature. Support and running state come from the toolkit, while
 * enablement and all node edits go through the shared model editor's user selection. getModel
 * refreshes the editor's tree from the live writers, and getTransferModel encodes that through the
 * model IO. loadFromBackup rebuilds a transfer model from a backup, pairing its selection with the
 * backup tree and running the error calculator. Filters and item-level edits are not supported.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.service.SelectableFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericVssFeatureService implements SelectableFeatureService, GenericVssFeature {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericVssFeatureService.class);

    private final GenericVssToolkit vssToolkit;
    private final GenericVssModelEditor modelEditor;
    private final GenericVssModelIO modelIO;
    private final GenericVssBackupModelLookup backupModelLookup;
    private final GenericVssErrorStateCalculator errorStateCalculator;

    public GenericVssFeatureService(GenericVssToolkit vssToolkit,
            GenericVssModelEditor modelEditor,
            GenericVssModelIO modelIO,
            GenericVssBackupModelLookup backupModelLookup,
            GenericVssErrorStateCalculator errorStateCalculator) {
        this.vssToolkit = vssToolkit;
        this.modelEditor = modelEditor;
        this.modelIO = modelIO;
        this.backupModelLookup = backupModelLookup;
        this.errorStateCalculator = errorStateCalculator;
    }

    public boolean isSupported() {
        return vssToolkit.isSupported();
    }

    /**
     * The settings are not consulted; enablement depends only on whether the user selection has
     * inclusion roots.
     */
    public boolean isEnabled(SettingStore settings) {
        return isEnabled();
    }

    public boolean isEnabled() {
        return modelEditor.hasSelection();
    }

    public boolean isRunning() {
        return vssToolkit.isRunning();
    }

    /**
     * Each call queries the toolkit for the current writers and stores them in the editor,
     * replacing any tree set by getModel(VssTreeModel). The selection layer is left untouched.
     */
    public GenericVssModel getModel() {
        modelEditor.update(vssToolkit.getWriters());
        return modelEditor.build();
    }

    public GenericVssTransferModel getTransferModel() {
        return modelIO.save(getModel());
    }

    /**
     * Also replaces the editor's stored tree, so a later build without a fresh update reuses this
     * one.
     */
    public GenericVssModel getModel(VssTreeModel vssTreeModel) {
        modelEditor.update(vssTreeModel);
        return modelEditor.build();
    }

    private void saveSelection() throws IOException {
        // no op
    }

    /**
     * Empty input stays empty. Otherwise the selection is decoded with an empty tree, the backup
     * tree is attached, and error states are computed against that tree. The result is then
     * encoded again.
     */
    private Optional<GenericVssTransferModel> load(Optional<GenericVssTransferModel> transferModel, VssTreeModel backupTreeModel) {
        if (!transferModel.isPresent()) {
            return Optional.empty();
        }
        GenericVssModel inputModel = modelIO.load(transferModel.get()).treeModel(backupTreeModel);
        GenericVssModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);
        return Optional.of(modelIO.save(outputModel));
    }

    /**
     * findModel already returns empty for a backup with an empty tree, so such backups give
     * Optional.empty() here.
     */
    public Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        return load(backupModelLookup.findModel(backupInfo), backupInfo.getVssTreeModel());
    }

    // SelectableFeatureService impl //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // Any filter id fails with IllegalStateException before the selection is touched; remove
        // and exclude use the same guard.
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("generic vss inclusion: {}", path);
        modelEditor.include(path);
        saveSelection();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("generic vss removal: {}", path);
        modelEditor.remove(path);
        saveSelection();
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("generic vss exclude: {}", path);
        modelEditor.exclude(path);
        saveSelection();
    }

    /**
     * Unlike the other node edits this takes no filter id, so it has no guard.
     */
    @Override
    public void clearNode(TreePath path) throws IOException {
        LOGGER.debug("generic vss clear: {}", path);
        modelEditor.clear(path);
        saveSelection();
    }

    /**
     * Only whole nodes can be selected; the three item-level edits always throw
     * UnsupportedOperationException.
     */
    @Override
    public void includeItem(TreePath treePath) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath treePath) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void excludeItem(TreePath treePath) throws IOException {
        throw new UnsupportedOperationException();
    }

}
