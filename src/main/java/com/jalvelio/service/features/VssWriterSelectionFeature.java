package com.jalvelio.service.features;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.generic.GenericVssModelEditor;
import com.jalvelio.service.generic.GenericVssService;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkState;

/**
 * Base of the Windows features that back up some of the host's VSS writers (system state,
 * Hyper-V): the tree holds only the writers {@link #select} keeps, and the user's selection of
 * them is the User layer of an editor kept in memory, as the generic VSS feature keeps its own,
 * and reaches the backup as the generic VSS writers' selection does ({@link #createVssService}).
 * Only nodes are selectable.
 *
 * @param <T> the feature's model as kept in a backup
 */
public abstract class VssWriterSelectionFeature<T> implements SelectableFeatureService, MutableFeatureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VssWriterSelectionFeature.class);

    private final VolumeShadowCopyService vssService;
    private final StringResource strRes;
    private final String nameKey;
    private final boolean bootableSystemState;
    private final BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
    private final GenericVssModelEditor modelEditor = new GenericVssModelEditor(selectionModelEditor);

    /**
     * nameKey is the string resource key of the feature's name; bootableSystemState tells whether
     * its writers are the bootable system state.
     */
    protected VssWriterSelectionFeature(VolumeShadowCopyService vssService, StringResource strRes, String nameKey,
            boolean bootableSystemState) {
        this.vssService = vssService;
        this.strRes = strRes;
        this.nameKey = nameKey;
        this.bootableSystemState = bootableSystemState;
    }

    /** The part of the given tree that this feature backs up. */
    protected abstract VssTreeModel select(VssTreeModel treeModel);

    public boolean isSupported() {
        return vssService.isSupported();
    }

    /** Enabled when the selection has at least one inclusion root. */
    public boolean isEnabled() {
        return modelEditor.hasSelection();
    }

    public String getDisplayName() {
        return strRes.getString(nameKey);
    }

    /**
     * The selection as the backup takes it: each backup and size run snaps a copy of it and takes
     * the writer ids from that copy, under the feature's name.
     */
    public VssService createVssService(GenericVssToolkit vssToolkit) {
        return new GenericVssService(strRes, vssToolkit, selectionModelEditor, nameKey, bootableSystemState);
    }

    /** The writers the host reports for the given discovery. */
    protected VssTreeModel discoverWriters(VssBackupSpec spec) {
        try (VssClient client = vssService.createClient(strRes)) {
            client.initializeForBackup(CancellationToken.DISABLED, spec);
            return client.getWriterModel();
        }
    }

    /** Keeps this feature's part of the given tree as the one the selection is made over. */
    protected VssTreeModel updateTree(VssTreeModel treeModel) {
        VssTreeModel selected = select(treeModel);
        modelEditor.update(selected);
        return selected;
    }

    protected SelectionModel getSelectionModel() {
        return SelectionIO.save(modelEditor.build().getSelectionModel(), Authority.User);
    }

    /** The feature's model in the backup; empty when the backup holds none of its writers. */
    public abstract Optional<T> loadFromBackup(BackupInfo backupInfo) throws IOException;

    /**
     * Whether the backup holds any of this feature's writers; a restore then starts from an empty
     * selection of them.
     */
    protected boolean isInBackup(BackupInfo backupInfo) throws IOException {
        return !select(backupInfo.getVssTreeModel()).isEmpty();
    }

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) {
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("vss writer inclusion: {}", path);
        modelEditor.include(path);
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) {
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("vss writer removal: {}", path);
        modelEditor.remove(path);
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) {
        checkState(!filterId.isPresent(), "filters unsupported");
        LOGGER.debug("vss writer exclusion: {}", path);
        modelEditor.exclude(path);
    }

    @Override
    public void clearNode(TreePath path) {
        LOGGER.debug("vss writer clear: {}", path);
        modelEditor.clear(path);
    }

    /** Nothing is remembered, so forgetting a node clears its selection. */
    @Override
    public void forgetNode(TreePath path) {
        clearNode(path);
    }

    @Override
    public void includeItem(TreePath path) {
        throw new UnsupportedOperationException("items unsupported");
    }

    @Override
    public void removeItem(TreePath path) {
        throw new UnsupportedOperationException("items unsupported");
    }

    @Override
    public void excludeItem(TreePath path) {
        throw new UnsupportedOperationException("items unsupported");
    }

    @Override
    public void rememberNode(TreePath path) {
        throw new UnsupportedOperationException("remember node unsupported");
    }

    @Override
    public void rememberItem(TreePath path) {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public void forgetItem(TreePath path) {
        throw new UnsupportedOperationException("forget item unsupported");
    }
}
