package com.jalvelio.shared.utils;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Helpers for settings whose text holds a list.
 */
public final class SettingUtils {

    private static final Splitter PATH_SPLITTER = Splitter.on(';').trimResults().omitEmptyStrings();

    private SettingUtils() {
    }

    /**
     * Parses paths separated by semicolons, e.g. "C:\Data; D:\Mail" gives two paths; blank entries
     * are skipped and the order is kept.
     */
    public static List<TreePath> getTreePaths(TreePathFactory treePathFactory, String paths) {
        ImmutableList.Builder<TreePath> result = ImmutableList.builder();
        for (String path : PATH_SPLITTER.split(paths)) {
            result.add(treePathFactory.parse(path));
        }
        return result.build();
    }
}
