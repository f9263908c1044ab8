/*
 * Closable snapshot that gives a path-rewriting function for a given path.
 */
package com.jalvelio.vss;

import com.jalvelio.common.TreePath;

import java.util.function.Function;

public interface VssSnapshot extends AutoCloseable {
    Function<TreePath, TreePath> getRedirectionFunction(TreePath path);

    void close();
}
