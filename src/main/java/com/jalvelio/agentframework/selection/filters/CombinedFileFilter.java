package com.jalvelio.agentframework.selection.filters;

import java.io.File;

/**
 * Accepts a file when any filter in the chain accepts it, so an empty chain accepts nothing.
 */
public class CombinedFileFilter implements NativeFileFilter {
    private final NativeFileFilter[] chain;

    public CombinedFileFilter(NativeFileFilter... filters) {
        chain = filters != null ? filters : new NativeFileFilter[0];
    }

    @Override
    public boolean accept(File file) {
        for (NativeFileFilter f : chain) {
            if (f != null && f.accept(file)) {
                return true;
            }
        }
        return false;
    }

    /** True for more than one filter, or one that is itself combined. */
    @Override
    public boolean isCombinedFilter() {
        int count = 0;
        for (NativeFileFilter f : chain) {
            if (f != null && (++count > 1 || f.isCombinedFilter())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getNativeFilter() {
        StringBuilder result = new StringBuilder();
        for (NativeFileFilter f : chain) {
            if (f == null || f.getNativeFilter() == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append(';');
            }
            result.append(f.getNativeFilter());
        }
        return result.toString();
    }
}
