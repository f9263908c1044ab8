package com.jalvelio.service.stubs;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * The machine's own file systems as the archiving run finds them: one mount per backed up volume,
 * with the files on it, in index order.
 */
interface StorageInput extends AutoCloseable {

    /**
     * Gets the mounts in the order they are processed.
     */
    List<? extends Mount> getMounts();

    @Override
    void close();

    /**
     * One mount of the file system and its files, in index order.
     */
    interface Mount extends AutoCloseable {
        TreePath getPath();

        Iterator<Entry> getEntries();

        @Override
        void close();

        /**
         * A mount with no files, as an offline one is.
         */
        static Mount empty(TreePath mountPath) {
            return new Mount() {
                @Override
                public TreePath getPath() {
                    return mountPath;
                }

                @Override
                public Iterator<Entry> getEntries() {
                    return Collections.emptyIterator();
                }

                @Override
                public void close() {
                }
            };
        }
    }

    /**
     * A file as it is on the disk now.
     */
    interface Entry {
        /**
         * The file's index entry, with its modification time as the scan of the volume gives it.
         */
        IndexItemCommonEntry getItem();

        String getPhysicalPath();

        long getLastAccessedInMillis();

        /**
         * The file at the item's path, if it is still a regular file there.
         */
        static Optional<Entry> of(IndexItemCommonEntry item) throws IOException {
            Path path = item.getPath().toJavaPath();
            if (!Files.isRegularFile(path)) {
                return Optional.empty();
            }
            long lastAccessed = Files.readAttributes(path, BasicFileAttributes.class).lastAccessTime().toMillis();
            return Optional.of(new Entry() {
                @Override
                public IndexItemCommonEntry getItem() {
                    return item;
                }

                @Override
                public String getPhysicalPath() {
                    return path.toString();
                }

                @Override
                public long getLastAccessedInMillis() {
                    return lastAccessed;
                }
            });
        }
    }
}
