package com.jalvelio.service.stubs;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.UUID;

/**
 * Read access to one archive stored on the platform at the date that getArchiveDate() returns. The
 * index size and download are keyed by the mount's index id.
 */
interface ArchiveDownloadContext {
    ArchiveDate getArchiveDate();

    byte[] getLayout() throws IOException, StoragePlatformException;

    SecureKey getTransportKey() throws IOException, StoragePlatformException;

    long getIndexSize(UUID indexId) throws IOException, StoragePlatformException;

    void downloadIndex(UUID indexId, ProgressCallback progressCallback, SeekableByteChannel channel)
            throws IOException, StoragePlatformException;
}
