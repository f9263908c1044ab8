package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;

/**
 * Includes the files a writer's file descriptor names: the items matching its file spec in the
 * descriptor's folder, and below it when the descriptor is recursive.
 */
public class VssTreeModelToFileSelectionFileDescriptorTranslator {
    private final boolean caseSensitive;

    public VssTreeModelToFileSelectionFileDescriptorTranslator(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public void translate(VssWriterMetadataFileDescriptor fileDescriptor, TreePath path, StandardSelectionEditor editor) {
        editor.includeNode(path, new ItemNameFilter(new WildcardPattern(fileDescriptor.getFileSpec(), caseSensitive),
                                                    fileDescriptor.isRecursive()));
    }
}
