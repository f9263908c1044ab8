package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;

/**
 * Maps a path written in a special form, e.g. under a volume GUID root, to the path the file
 * system is scanned under.
 */
@FunctionalInterface
public interface SpecialPathResolver {
    TreePath resolve(TreePath path);
}
