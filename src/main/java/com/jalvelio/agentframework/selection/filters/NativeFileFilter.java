package com.jalvelio.agentframework.selection.filters;

import java.io.FileFilter;

/**
 * A file filter that can also be handed to the native directory calls as a wildcard pattern.
 */
public interface NativeFileFilter extends FileFilter {
    /** True when the filter joins several patterns, which the native calls can't take. */
    boolean isCombinedFilter();

    /** The wildcard pattern, e.g. "*.txt"; several are joined with ';'. */
    String getNativeFilter();
}
