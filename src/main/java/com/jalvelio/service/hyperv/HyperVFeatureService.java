/*
 * Narrows the VSS writer tree to the single Hyper-V writer and offers it as a selectable feature
 * on top of VssWriterSelectionFeature. This class supplies the writer id, the select filter that
 * isRunning relies on, and the mapping from SelectionModel to HyperVTransferModel. updateModel
 * hands a discovered tree to the base, and getModel and getTransferModel then read the base's
 * current selection.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.features.VssWriterSelectionFeature;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Hyper-V virtual machines, as the components of the Hyper-V VSS writer, selected for backup.
 */
public class HyperVFeatureService extends VssWriterSelectionFeature<HyperVTransferModel> implements HyperVFeature {

    /** The Hyper-V writer's class id, in the form of the other writer ids the service names. */
    public static final UUID WRITER_CLASS_ID = UUID.fromString("4f4b6ded-6684-1cd4-dec3-ddf823fd178f");

    public HyperVFeatureService(VolumeShadowCopyService vssService, StringResource strRes) {
        super(vssService, strRes, "ui.microsoft.hyperv", false);
    }

    @Override
    public String getInternalName() {
        return "MICROSOFT_HYPERV_VSS";
    }

    /** Running when VSS reports the Hyper-V writer on this host. */
    @Override
    public boolean isRunning() {
        // isSupported short-circuits first, so discovery runs only where the base allows it.
        // Discovery is asked for this one writer's info, and select keeps it only if the returned
        // tree holds that id, so an empty tree means not running.
        return isSupported() && !select(discoverWriters(VssBackupSpec.discoverInfo(WRITER_CLASS_ID))).isEmpty();
    }

    @Override
    public Collection<UUID> getWriterClassIds() {
        return ImmutableList.of(WRITER_CLASS_ID);
    }

    @Override
    protected VssTreeModel select(VssTreeModel treeModel) {
        // Builds a new tree that holds just the Hyper-V writer under its id. When the writer is
        // absent the result is VssTreeModel.empty() rather than null, so callers can test isEmpty.
        return treeModel.findWriterById(WRITER_CLASS_ID)
                .map(writer -> new VssTreeModel(ImmutableMap.of(WRITER_CLASS_ID, writer)))
                .orElseGet(VssTreeModel::empty);
    }

    @Override
    public void updateModel(VssTreeModel vssTreeModel) {
        updateTree(vssTreeModel);
    }

    @Override
    public SelectionModel getModel() {
        return getSelectionModel();
    }

    @Override
    public HyperVTransferModel createTransferModel(SelectionModel model) {
        return new HyperVTransferModel(model);
    }

    @Override
    public HyperVTransferModel getTransferModel() {
        return createTransferModel(getModel());
    }

    @Override
    public Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException {
        // The backup's stored selection is not read back. If isInBackup is true, the result wraps
        // a fresh, empty SelectionModel; otherwise it is Optional.empty().
        return isInBackup(backupInfo) ? Optional.of(new HyperVTransferModel(new SelectionModel())) : Optional.empty();
    }
}
