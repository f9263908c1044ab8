/*
 * Tree node shown under a display name while standing for another file: getFile returns that
 * actual file, and getPeer finds or builds the actual file's node next to this one in the tree.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.util.List;

public class VirtualFileSystemNode extends FileSystemNode {

    private final File actualFile;
    private FileSystemNode actualNode;

    public VirtualFileSystemNode(final SelectionNode parent, final String displayName, final File actualFile, final boolean autoExpand) {
        super(parent, displayName, getNodeTypes(actualFile, autoExpand));
        this.actualFile = actualFile;
        this.setVirtual(true);

        // The check runs only after the parent constructor, and getNodeTypes, have already been
        // given actualFile.
        if (!StringUtils.hasText(displayName) || actualFile == null) {
            throw new IllegalArgumentException("displayName and actualFile parameters are required");
        }
    }

    @Override
    public File getFile() {
        return this.actualFile;
    }

    @Override
    public FileSystemNode getPeer(final boolean addToBackupSet) {
        // The peer is actualFile's node under the volumes beside this node, found or built on each
        // call as a child's peer is in FileSystemNode. Throws when actualFile has no such node.
        try {
            final String[] treePath = FileUtils.toTreePath(this.actualFile.getAbsolutePath());
            // The lookup path is the parent's name followed by the actual file's tree path, so a
            // tree path of n parts gives n+1 steps.
            final String[] path = new String[treePath.length + 1];
            path[0] = getParent().getName();
            System.arraycopy(treePath, 0, path, 1, treePath.length);
            this.actualNode = (FileSystemNode) SelectionUtils.findSelectionNode(getParent(), path, 0, true, addToBackupSet);
        } catch (Exception e) {
            this.actualNode = null;
        }
        if (this.actualNode == null) {
            throw new IllegalStateException("Virtual node peer not initialized");
        }
        return this.actualNode;
    }

    /**
     * Removes all children of this node and always returns false.
     */
    @Override
    public boolean cleanup() {
        final List<SelectionNode> children = this.getChildrenList();
        if (children != null) {
            children.clear();
        }
        return false;
    }
}
