package com.jalvelio.service.local;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Leaves out, in the System layer, the folders that file systems keep at a volume's root for their
 * own use and that hold no user data: recovered fragments, recycle bins and volume information.
 */
@Component
public class DefaultFilesSelectionModelConfiguratorFactory {
    static final List<String> FILE_SYSTEM_FOLDERS =
            ImmutableList.of("lost+found", "$RECYCLE.BIN", "System Volume Information", ".Trashes");

    public SelectionModelConfigurator create(List<Volume> volumes) {
        List<Volume> copy = ImmutableList.copyOf(volumes);
        return (editor, issueHandler) -> {
            StandardSelectionEditor systemEditor = editor.getLayerEditor(Authority.System);
            for (Volume volume : copy) {
                for (TreePath mountPoint : volume.getMountPoints()) {
                    FILE_SYSTEM_FOLDERS.forEach(name -> systemEditor.excludeNode(mountPoint.append(name)));
                }
            }
        };
    }
}
