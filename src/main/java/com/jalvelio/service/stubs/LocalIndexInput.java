package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * The mounts of a backup or an archive in its local folder, one a mount entry, each over the
 * reader of its index; closing the input closes its mounts.
 */
abstract class LocalIndexInput<M> {
    private final ImmutableList<M> mounts;
    private final Consumer<? super M> closeMount;

    LocalIndexInput(SecurityServiceProvider securityServiceProvider, LayoutInfo layoutInfo, SecureKey key,
                    List<MountEntry> mountEntries, BiFunction<TreePath, MountIndexReader, ? extends M> newMount,
                    Consumer<? super M> closeMount) throws IOException {
        this.closeMount = closeMount;
        ImmutableList.Builder<M> builder = ImmutableList.builder();
        try {
            for (MountEntry mount : mountEntries) {
                builder.add(newMount.apply(mount.getPath(), new MountIndexReader(securityServiceProvider,
                        layoutInfo, mount.getIndexId(), key)));
            }
        } catch (IOException | RuntimeException e) {
            builder.build().forEach(closeMount);
            throw e;
        }
        mounts = builder.build();
    }

    public List<M> getMounts() {
        return mounts;
    }

    public void close() {
        mounts.forEach(closeMount);
    }

    /**
     * A mount at a path, over the reader of its index; closing it closes the reader.
     */
    abstract static class ReaderMount {
        private final TreePath path;
        final MountIndexReader reader;

        ReaderMount(TreePath path, MountIndexReader reader) {
            this.path = path;
            this.reader = reader;
        }

        public TreePath getPath() {
            return path;
        }

        public void close() {
            reader.close();
        }
    }
}
