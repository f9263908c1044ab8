package com.talrotro.volsnap;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.TreePath;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Maps a path under a mount path onto the same relative path under a snapshot's root, so items
 * are read from the snapshot. An item the tracker has redirected goes to its redirect target
 * instead.
 */
public class MountPointRedirectionFunction implements Function<TreePath, TreePath> {
    private final TreePath mountPath;
    private final Supplier<TreePath> rootPath;
    private final Optional<FileRedirectTracker> fileRedirectTracker;

    public MountPointRedirectionFunction(TreePath mountPath, Supplier<TreePath> rootPath) {
        this(mountPath, rootPath, Optional.empty());
    }

    public MountPointRedirectionFunction(TreePath mountPath, Supplier<TreePath> rootPath,
                                         Optional<FileRedirectTracker> fileRedirectTracker) {
        this.mountPath = mountPath;
        this.rootPath = rootPath;
        this.fileRedirectTracker = fileRedirectTracker;
    }

    /**
     * The root is fetched on every call, so a supplier whose value changes is honoured.
     */
    @Override
    public TreePath apply(TreePath input) {
        Optional<TreePath> redirected = fileRedirectTracker.flatMap(tracker -> tracker.getRedirectedPath(input));
        if (redirected.isPresent()) {
            return redirected.get();
        }
        TreePath root = rootPath.get();
        if (input.equals(mountPath)) {
            return root;
        }
        return root.append(input.subPath(mountPath.getElementCount(), input.getElementCount()));
    }
}
