/*
 * Builds the referenced-payload reader on the first get() and returns the same instance
 * afterwards. For each path it opens a channel, wraps it in a buffered input and a PayloadReader,
 * reads that file's header and files the reader under the header's container id. Each
 * PayloadReader is given a constant supplier of the reader being built, so references found while
 * reading one container resolve through the same id map. close() drops the cached reader, so a
 * later get() opens every file again.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.Map;

class SnapshotReferencedPayloadReaderLazySupplier implements SnapshotReferencedPayloadReaderSupplier {
    private final StringResource strRes;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final ImmutableList<Path> payloadFilePaths;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    private SnapshotReferencedPayloadReader reader;

    SnapshotReferencedPayloadReaderLazySupplier(StringResource strRes,
                                                DecryptionService decryption, SecureKey backupKey,
                                                ImmutableList<Path> payloadFilePaths,
                                                CancellationToken cancellationToken, FileService fileService) {
        this.strRes = strRes;
        this.decryption = decryption;
        this.backupKey = backupKey;
        this.payloadFilePaths = payloadFilePaths;
        this.cancellationToken = cancellationToken;
        this.fileService = fileService;
    }

    @Override
    public SnapshotReferencedPayloadReader get() throws IOException {
        if (this.reader != null) {
            return this.reader;
        }

        Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap = Maps.newHashMap();
        SnapshotReferencedPayloadReader referencedPayloadReader = new SnapshotReferencedPayloadReader(containerIdSnapshotReaderMap);
        // Wrapping the reader before the map is filled lets every container reader share it, and
        // containers added later become visible through the same map.
        SnapshotReferencedPayloadReaderSupplier snapshotReferencedPayloadReaderSupplier =
                new SnapshotReferencedPayloadReaderConstantSupplier(referencedPayloadReader);

        //create the readers for each container
        try {
            for (Path payloadFilePath : payloadFilePaths) {
                SeekableByteChannel channel = fileService.newByteChannel(payloadFilePath);
                try {
                    SnapshotDataInput dataInput =
                            new SeekableByteChannelSnapshotDataInput(
                                    channel);
                    PayloadReader snapshotReader = new PayloadReader(strRes, backupKey, decryption, dataInput,
                            snapshotReferencedPayloadReaderSupplier, cancellationToken);
                    // Reading the header here is how the container id used as the map key is
                    // found. A later file with the same id replaces the earlier map entry.
                    PayloadHeader header = snapshotReader.header();

                    containerIdSnapshotReaderMap.put(header.getContainerId(), new SnapshotReaderContainer(dataInput,
                            snapshotReader));
                } catch (IOException | RuntimeException e) {
                    // If this file fails before it is stored, only its own channel is closed here.
                    // The exception is kept and the close error is attached as suppressed.
                    Closeables.closeSuppressed(e, channel);
                    throw e;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Closes every container opened so far. this.reader stays null, so a later get()
            // starts over.
            Closeables.closeSuppressed(e, referencedPayloadReader);
            throw e;
        }

        this.reader = referencedPayloadReader;
        return referencedPayloadReader;
    }

    @Override
    public void close() throws IOException {
        SnapshotReferencedPayloadReader reader = this.reader;
        // The field is cleared before closing, so get() rebuilds the reader even when close
        // throws.
        this.reader = null;
        if (reader != null) {
            reader.close();
        }
    }
}
