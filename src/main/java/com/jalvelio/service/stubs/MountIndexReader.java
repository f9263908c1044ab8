package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.Closeables;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.restore.IndexEntryIteratorImpl;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

/**
 * The entries of one mount's index in the local folder of a backup or an archive, read in index
 * order with the unlocked key of its layout.
 */
final class MountIndexReader implements AutoCloseable {
    private static final long INDEX_MAGIC = 4698746762377697802L;

    private final SecurityService securityService;
    private final IndexSequentialReader indexReader;
    private boolean closed;

    MountIndexReader(SecurityServiceProvider securityServiceProvider, LayoutInfo layoutInfo, UUID indexId,
                     SecureKey key) throws IOException {
        Path folder = layoutInfo.getLayoutPath().toAbsolutePath().getParent();
        securityService = securityServiceProvider.create();
        try {
            SeekableByteChannel channel = Files.newByteChannel(folder.resolve(indexId + ".index"));
            indexReader = new IndexSequentialReader(new SequentialIndexDataInput(
                    new DataPackInputChannel(INDEX_MAGIC, channel, key, securityService)));
            indexReader.header();
        } catch (IOException | RuntimeException e) {
            securityService.close();
            throw e;
        }
    }

    IndexEntryIterator getEntries() {
        return new IndexEntryIteratorImpl(indexReader);
    }

    @Override
    public void close() {
        // A backup mount is closed by the stub mount that holds it and again by its input.
        if (closed) {
            return;
        }
        closed = true;
        try {
            Closeables.close(Arrays.<Closeable>asList(indexReader, securityService::close));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
