package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;

/**
 * Turns a path as a VSS writer reports it (with environment variables, relative to system32 or
 * under a volume GUID) into a tree path of the scanned file system.
 */
@FunctionalInterface
public interface VssPathResolver {
    TreePath resolve(String path);
}
