/*
 * Builds the FSR file selection for the boot configuration store from the ASR writer's VSS
 * metadata. For each instance of that writer, it looks up the component at the instance path plus
 * BCD/BCD and walks that component's file descriptors. Each descriptor adds inclusions to the
 * PrimaryFeature layer of a fresh layered editor. Exact file names that are the store or its logs
 * are also registered with the caller's redirect tracker. The tracker is the only outside state
 * the method changes.
 */
package com.jalvelio.service.bcd;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.fsr.FsrWriterInfo;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Selects the boot configuration store (BCD) files that the ASR writer reports, with the boot
 * manager of their volume, and tracks the BCD hive and its logs so that their backup can be redirected.
 */
@Component
public class BcdFileSelectionEditorService {
    /**
     * This is both the component path segment and the store's file name; it is compared with
     * upper-cased specs, so matching ignores case.
     */
    private static final String BCD = "BCD";

    private final TreePathFactory treePathFactory;

    @Autowired
    public BcdFileSelectionEditorService(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    /**
     * The volumes are selected by the caller; a tree without the ASR writer selects nothing.
     */
    public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssModel,
            FileRedirectTracker fileRedirectTracker) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // Every inclusion goes to the PrimaryFeature layer of the editor.
        StandardSelectionEditor layerEditor = editor.getLayerEditor(Authority.PrimaryFeature);
        vssModel.findWriterById(FsrWriterInfo.getAsrWriterID()).ifPresent(writer -> {
            for (VssTreeWriterInstanceModel instance : writer.getInstances()) {
                // For example, an instance at path P is searched for P/BCD/BCD; an instance
                // without that component adds nothing.
                Optional<VssTreeComponentModel> component = instance.findComponentByPath(instance.getPath().append(BCD).append(BCD));
                if (!component.isPresent()) {
                    continue;
                }
                for (int i = 0; i < component.get().getMetadata().getFileCount(); i++) {
                    VssWriterMetadataFileDescriptor file = component.get().getMetadata().getFile(i);
                    TreePath directory = treePathFactory.parse(file.getPath());
                    // Upper-cased with a fixed locale so the BCD comparisons do not depend on the
                    // system locale; the path below still uses the spec's own spelling.
                    String fileSpec = file.getFileSpec().toUpperCase(Locale.ENGLISH);
                    // A spec with * or ? cannot name a single file, so the whole directory is
                    // included instead and nothing is tracked.
                    if (fileSpec.contains("*") || fileSpec.contains("?")) {
                        layerEditor.includeNode(directory);
                    } else {
                        TreePath filePath = directory.append(file.getFileSpec());
                        layerEditor.includeItem(filePath);
                        if (fileSpec.equals(BCD)) {
                            fileRedirectTracker.trackFile(FileRedirectTracker.FileIdentifier.BCD, filePath);
                        } else if (fileSpec.startsWith(BCD + ".LOG")) {
                            fileRedirectTracker.trackFile(FileRedirectTracker.FileIdentifier.BCD_LOG, filePath);
                        }
                    }
                    // A store on the EFI system partition takes its whole volume; otherwise the boot
                    // manager beside the volume root.
                    if (Arrays.stream(directory.toStringArray()).anyMatch(name -> "EFI".equalsIgnoreCase(name))) {
                        // The test looks for a whole path segment equal to EFI in any case, so a
                        // folder named EFIX does not count.
                        layerEditor.includeNode(directory.getRoot());
                    } else {
                        layerEditor.includeItem(directory.getRoot().append("bootmgr"));
                    }
                }
            }
        });
        // Returned even when the ASR writer or the BCD component is absent; the editor then holds
        // no inclusions.
        return new FeatureFileSelections(FeatureType.FSR, editor);
    }
}
