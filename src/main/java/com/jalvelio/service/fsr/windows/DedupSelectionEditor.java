package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Iterables;

import org.springframework.stereotype.Component;

/**
 * Selects the Windows data deduplication chunk store of each local volume on the PrimaryFeature
 * layer, so that a full system recovery carries the chunk data its deduplicated files refer to,
 * even where the system layer excludes the chunk store (DedupChunkStoreExcludedSetting).
 */
@Component
public class DedupSelectionEditor {

    /**
     * A volume without a chunk store selects a path that holds nothing; the tree and tracker are
     * not needed, as no chunk store file is redirected.
     */
    public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssModel,
            FileRedirectTracker fileRedirectTracker) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        StandardSelectionEditor layerEditor = editor.getLayerEditor(Authority.PrimaryFeature);
        for (Volume volume : volumes) {
            if (Iterables.any(volume.getDevices(), NetworkDevice::isNetworkDevice)) {
                continue;
            }
            for (TreePath mountPoint : volume.getMountPoints()) {
                layerEditor.includeNode(mountPoint.append("System Volume Information").append("Dedup").append("ChunkStore"));
            }
        }
        return new FeatureFileSelections(FeatureType.FSR, editor);
    }
}
