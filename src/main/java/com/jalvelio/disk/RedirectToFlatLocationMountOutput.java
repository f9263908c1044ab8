/*
 * Rewrites each path before handing the call to the wrapped output. Items and links keep only
 * their last name under targetPath, the root is created at targetPath, and nodes get targetPath as
 * their alternate path. Output paths resolve the same way, so a lookup finds where an item was
 * written.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;

import java.io.IOException;

/**
 * Wraps another output and puts every item and link directly into targetPath, under its own name;
 * all folders become targetPath itself, so the restored tree is flattened into one folder.
 */
public class RedirectToFlatLocationMountOutput implements MountOutput {
    private final TreePath targetPath;
    private final MountOutput mountOutput;

    public RedirectToFlatLocationMountOutput(final TreePath targetPath, final MountOutput mountOutput) {
        this.targetPath = targetPath;
        this.mountOutput = mountOutput;
    }

    /**
     * An empty path maps to targetPath itself; otherwise only the last element is kept, e.g.
     * a/b/c.txt becomes targetPath/c.txt, so same-named items from different folders resolve to
     * one path.
     */
    private TreePath resolveTargetPath(final TreePath path) {
        return path.isEmpty() ? targetPath : targetPath.append(path.getName());
    }

    @Override
    public java.nio.file.Path getOutputPath(TreePath path) {
        return mountOutput.getOutputPath(resolveTargetPath(path));
    }

    @Override
    public void createRoot(TreePath indexPath) throws IOException {
        // The given index path is ignored; the root is always targetPath.
        mountOutput.createRoot(targetPath);
    }

    @Override
    public ItemOutput createItem(TreePath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createItem(resolveTargetPath(path), size, dataFormat, lastModified, extraMap, restoreExtra);
    }

    @Override
    public NodeOutput createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // The original path is passed through, but the alternate path is replaced by targetPath,
        // so every folder lands on the one target folder.
        return mountOutput.createNode(originalPath, targetPath, lastModified, extraMap, restoreExtra);
    }

    @Override
    public LinkOutput createItemLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createItemLink(resolveTargetPath(path), lastModified, extraMap, restoreExtra);
    }

    @Override
    public LinkOutput createNodeLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createNodeLink(resolveTargetPath(path), lastModified, extraMap, restoreExtra);
    }
}
