package com.jalvelio.service.stubs;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/**
 * The mounts of an archive, read from its local indexes: the stubs it recorded.
 */
class IndexArchiveInput implements ArchiveInput {
    private final ImmutableList<Mount> mounts;

    IndexArchiveInput(SecurityServiceProvider securityServiceProvider, ArchiveInfo archiveInfo) throws IOException {
        ImmutableList.Builder<Mount> builder = ImmutableList.builder();
        try {
            for (MountEntry mount : archiveInfo.getMounts()) {
                builder.add(new IndexMount(mount.getPath(), new MountIndexReader(securityServiceProvider,
                        archiveInfo.getLayoutInfo(), mount.getIndexId(), archiveInfo.getBackupKey())));
            }
        } catch (IOException | RuntimeException e) {
            builder.build().forEach(Mount::close);
            throw e;
        }
        mounts = builder.build();
    }

    @Override
    public List<Mount> getMounts() {
        return mounts;
    }

    @Override
    public void close() {
        mounts.forEach(Mount::close);
    }

    private static final class IndexMount implements Mount {
        private final TreePath path;
        private final MountIndexReader reader;

        IndexMount(TreePath path, MountIndexReader reader) {
            this.path = path;
            this.reader = reader;
        }

        @Override
        public TreePath getPath() {
            return path;
        }

        @Override
        public IndexEntryIterator getEntries() {
            return reader.getEntries();
        }

        /**
         * A local archive knows of nothing missing.
         */
        @Override
        public RangeList.Query getMissing() {
            return new RangeList().newSequentialQuery();
        }

        @Override
        public void close() {
            reader.close();
        }
    }
}
