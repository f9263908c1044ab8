package com.jalvelio.common;

import com.jalvelio.common.TreePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * This class is used to keep track of redirected files, so that the path an item was redirected to
 * can be looked up by the item's path.
 */
public class FileRedirectTracker {
    public enum FileIdentifier {
        BCD,
        BCD_LOG
    }

    private Map<FileIdentifier, TreePath> redirectedPaths = new HashMap<>();

    /**
     * Mapping between the tracked item paths and the paths they were redirected to
     */
    private Map<TreePath, TreePath> tracked = new HashMap<>();

    /**
     * @param fileIdentifier the identifier of the file that it's being tracked
     * @param path           the path to the redirected item
     */
    public void trackFile(FileIdentifier fileIdentifier, TreePath path) {
        // The target is looked up at tracking time, so addRedirectedPath must come first.
        // Otherwise null is stored and getRedirectedPath returns empty. Registering a new target
        // later does not update items already tracked.
        final TreePath redirected = redirectedPaths.get(fileIdentifier);
        tracked.put(path, redirected);
    }

    /**
     * Called ahead of time to register the file identifier and target location to be redirected to
     *
     * @param fileIdentifier the identifier of the file
     * @param redirectedPath the path the file is redirected to
     */
    public void addRedirectedPath(FileIdentifier fileIdentifier, TreePath redirectedPath) {
        redirectedPaths.put(fileIdentifier, redirectedPath);
    }

    /**
     * @param itemPath the path of the object that is supposed to be redirected
     * @return the path of the target redirected to instead, if the item is tracked
     */
    public Optional<TreePath> getRedirectedPath(TreePath itemPath) {
        // A stored null target and an untracked path both come back as empty.
        return Optional.ofNullable(tracked.get(itemPath));
    }
}
