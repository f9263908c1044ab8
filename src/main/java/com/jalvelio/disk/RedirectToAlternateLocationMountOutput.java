/*
 * Mount output wrapper that moves every path under a fixed target path before delegating to the
 * wrapped output. resolveTargetPath drops a set number of leading elements and rewrites the first
 * kept element into a plain directory name. createRoot handles an empty index path separately.
 * createNode passes its original path through unchanged and rewrites only the alternate path.
 */
package com.jalvelio.disk;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;

public class RedirectToAlternateLocationMountOutput implements MountOutput {

    private final MountOutput mountOutput;
    private final TreePath targetPath;
    private final int numberOfPrefixElementsToDrop;

    public RedirectToAlternateLocationMountOutput(
            final TreePath targetPath,
            final MountOutput mountOutput,
            final int numberOfPrefixElementsToDrop
    ) {
        this.mountOutput = mountOutput;
        this.targetPath = targetPath;
        this.numberOfPrefixElementsToDrop = numberOfPrefixElementsToDrop;
    }

    TreePath resolveTargetPath(final TreePath path) {
        // A path with no elements beyond the dropped prefix maps to the target path itself; for
        // example, with one element dropped, a one-element path resolves to targetPath.
        if (path.isEmpty() || (path.getElementCount() <= numberOfPrefixElementsToDrop)) {
            return targetPath;
        }

        // A one-element path holding the first element kept after the dropped prefix; its name
        // chooses which branch below applies.
        final TreePath rootPath = path.subPath(numberOfPrefixElementsToDrop, numberOfPrefixElementsToDrop + 1);
        if (Strings.isNullOrEmpty(rootPath.getName())) {
            // An empty-named first element is skipped, so only the elements after it are placed
            // under the target path.
            return targetPath.append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        } else if (rootPath.getName().contains(":")){
            // Drive roots such as "C:" become a plain directory name by replacing the colon
            final String safeRoot = rootPath.getName().replace(':', '_');
            // For example, with one element dropped, a path whose kept elements are "C:", "Users",
            // "a" resolves to targetPath followed by "C_", "Users", "a".
            return targetPath.append(safeRoot).append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        } else if (SpecialPath.isSpecialPath(rootPath)) {
            // The special prefix is replaced by "_", and the rest of the path is appended
            // unchanged, as in the drive case.
            final String safeRoot = rootPath.getName().replace(SpecialPath.getPrefix(), "_");
            return targetPath.append(safeRoot).append(path.subPath(numberOfPrefixElementsToDrop + 1, path.getElementCount()));
        } else {
            // An ordinary first element is kept as is, so the path minus its dropped prefix is
            // placed under targetPath.
            return targetPath.append(path.subPath(numberOfPrefixElementsToDrop, path.getElementCount()));
        }
    }

    @Override
    public java.nio.file.Path getOutputPath(TreePath path) {
        return mountOutput.getOutputPath(resolveTargetPath(path));
    }

    @Override
    public void createRoot(TreePath indexPath) throws IOException {
        final TreePath rootPath;

        // With an empty index path there is nothing to resolve: when a prefix is dropped the root
        // is the target's parent, and checkState throws IllegalStateException if the target has
        // none; otherwise the root is the target itself.
        if (indexPath.isEmpty()) {
            if (numberOfPrefixElementsToDrop > 0) {
                Preconditions.checkState(targetPath.getParent().isPresent(), "must have a parent");
                rootPath = targetPath.getParent().get();
            } else {
                rootPath = targetPath;
            }
        } else {
            rootPath = resolveTargetPath(indexPath);
        }

        mountOutput.createRoot(rootPath);
    }

    @Override
    public ItemOutput createItem(TreePath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return mountOutput.createItem(resolveTargetPath(path), size, dataFormat, lastModified, extraMap, restoreExtra);
    }

    @Override
    public NodeOutput createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Only the alternate path is moved under the target; the original path reaches the wrapped
        // output exactly as given.
        return mountOutput.createNode(originalPath, resolveTargetPath(alternatePath), lastModified, extraMap, restoreExtra);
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
