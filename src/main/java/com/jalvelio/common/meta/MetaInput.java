/*
 * Source of stored meta files: listMeta names the paths, readMeta gives each one's bytes, and
 * getMetaDataMap joins them by reading every listed path.
 */
package com.jalvelio.common.meta;

import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface MetaInput {
    Set<TreePath> listMeta() throws IOException;
    byte[] readMeta(TreePath path) throws IOException;

    /** Every listed meta file with its content. */
    default Map<TreePath, byte[]> getMetaDataMap() throws IOException {
        Map<TreePath, byte[]> map = new HashMap<>();
        // A failed read throws out of the loop and the partial map is dropped.
        for (TreePath path : listMeta()) {
            map.put(path, readMeta(path));
        }
        return map;
    }

    /**
     * Lists nothing, so its map is empty; a direct read throws, naming the path joined with the
     * platform separator.
     */
    MetaInput EMPTY = new MetaInput() {
        @Override
        public Set<TreePath> listMeta() throws IOException {
            return Collections.emptySet();
        }

        @Override
        public byte[] readMeta(TreePath path) throws IOException {
            throw new IllegalStateException("empty meta, no data for " + path.getFullPath(Joiner.on(File.separatorChar)));
        }
    };
}
