package com.jalvelio.service.generic;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A application specific toolkit for handling Windows Volume Shadow Copy Service operations.
 */
public class GenericVssToolkit {

    private final StringResource strRes;
    private final VolumeShadowCopyService vssService;

    public GenericVssToolkit(StringResource strRes,
            VolumeShadowCopyService vssService) {
        this.strRes = strRes;
        this.vssService = vssService;
    }

    /**
     * Determines whether volume shadow copy service is supported.
     * @return {@code true} if the Windows .dlls required were found.
     */
    public boolean isSupported() {
        return vssService.isSupported();
    }

    /**
     * Determines whether volume shadow copy service is running.
     * @return {@code true} if writer discovery through the service reports any writer.
     */
    public boolean isRunning() {
        return !getWriters().isEmpty();
    }

    /**
     * @return the VSS writer model for this machine.
     */
    public VssTreeModel getWriters() {
        // The client is closed by try-with-resources once the model has been read, even when
        // initialisation throws.
        try (VssClient client = vssService.createClient(strRes)) {
            // Discover though a backup client, not a recovery client.
            client.initializeForBackup(CancellationToken.DISABLED, VssBackupSpec.discoverAll());
            return client.getWriterModel();
        }
    }

    /**
     * Each inclusion root contributes the writer id taken from its path. The set drops duplicates
     * when several roots share a writer, and the order of the returned array is not defined.
     */
    public UUID[] getWriterClassIds(SelectionModel selectionModel) {
        Set<UUID> writers = new HashSet<>();
        for (InclusionEntry i : selectionModel.listInclusionRoots()) {
            writers.add(getWriterIdFromPath(i.getPath()));
        }
        return writers.toArray(new UUID[writers.size()]);
    }

    private UUID getWriterIdFromPath(TreePath path) {
        // The root element name of the path must be a UUID string, otherwise UUID.fromString
        // throws IllegalArgumentException.
        return UUID.fromString(path.getRoot().getName());
    }
}
