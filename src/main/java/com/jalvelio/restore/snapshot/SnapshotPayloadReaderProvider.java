/*
 * Opens "<indexId>.pi" under snapshotPath on the first from call and builds a PayloadReader over
 * it. Before returning that reader, it checks that the payload header names the same index id;
 * later calls return the cached reader. If reading the header or the id check fails, closeOpened
 * releases everything and resets the fields, so the next from call starts over. closed only clears
 * the open flag, while close also releases resources through closeOpened.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.SuppressCloseSeekableByteChannel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplier;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

public class SnapshotPayloadReaderProvider implements PayloadReaderProvider {

    private final StringResource strRes;
    private final Path snapshotPath;
    private final UUID indexId;
    private final SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    /**
     * Starts true and is only set to false, by closed or close; a failed header check does not
     * clear it, so from can be retried.
     */
    private boolean open = true;

    /**
     * Null until from has built a reader, and reset to null by closeOpened after a failed check or
     * on close.
     */
    private SnapshotReferencedPayloadReaderSupplier referencedReader = null;
    private SeekableByteChannel channel = null;
    private PayloadReader reader = null;

    public SnapshotPayloadReaderProvider(StringResource strRes, Path snapshotPath, UUID indexId,
                                            DecryptionService decryption,
                                            SecureKey backupKey, CancellationToken cancellationToken,
                                            FileService fileService) {
        // A null factory leaves referencedReader null, so the PayloadReader is built without a
        // referenced payload reader supplier.
        this(strRes,snapshotPath, indexId, null, decryption, backupKey, cancellationToken, fileService);
    }

    public SnapshotPayloadReaderProvider(StringResource strRes, Path snapshotPath, UUID indexId,
                                            SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory,
                                            DecryptionService decryption,
                                            SecureKey backupKey, CancellationToken cancellationToken,
                                            FileService fileService) {
        this.strRes = strRes;
        this.snapshotPath = snapshotPath;
        this.indexId = indexId;
        this.referencedPayloadReaderSupplierFactory = referencedPayloadReaderSupplierFactory;
        this.decryption = decryption;
        this.backupKey = backupKey;
        this.cancellationToken = cancellationToken;
        this.fileService=fileService;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public PayloadReader from(int id, long totalSize) throws IOException {
        // After closed or close this throws IllegalStateException.
        Preconditions.checkState(open, "payload reader provider must be open");

        // A non-null reader here has already passed the header check, because every failure below
        // resets reader to null; id and totalSize do not pick a different reader.
        if (reader == null) {
            // Example: indexId 123e4567-e89b-12d3-a456-426614174000 opens
            // "<snapshotPath>/123e4567-e89b-12d3-a456-426614174000.pi" read-only.
            channel = fileService.newByteChannel(snapshotPath.resolve(indexId.toString() + ".pi"),
                    StandardOpenOption.READ);

            SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(
                    new SuppressCloseSeekableByteChannel(channel));
            
            if (referencedPayloadReaderSupplierFactory != null) {
                referencedReader = referencedPayloadReaderSupplierFactory.create(decryption);
            }
            
            // referencedReader is null here when no factory was supplied.
            reader = new PayloadReader(strRes,backupKey, decryption, input,
                    referencedReader, cancellationToken);
            
            try {
                // Reading the header is the first access to the file contents, so a short or
                // unreadable file fails here as an IOException.
                PayloadHeader header = reader.header();

                // On a mismatch this throws IllegalStateException; the catch below releases channel
                // and readers so that a later call opens and checks the file again.
                Preconditions.checkState(indexId.equals(header.getIndexId()), "index and payload data mismatch");
            } catch (IOException | RuntimeException e) {
                try {
                    closeOpened();
                } catch (Exception suppressed) {
                    // A failure while closing is attached as suppressed, so the caller still sees
                    // the header read error or the id mismatch as the main exception.
                    e.addSuppressed(suppressed);
                }
                throw e;
            }

        }

        return reader;
    }

    @Override
    public void closed() {
        // Leaves the channel and readers open; close must still be called to release them.
        open = false;
    }

    @Override
    public void close() throws IOException {
        // Cleared before releasing, so from rejects calls even if closeOpened throws.
        open = false;
        closeOpened();
    }

    private void closeOpened() throws IOException {
        try {
            // The list holds nulls when from never built a reader or no factory was given.
            Closeables.close(Arrays.asList(channel, reader, referencedReader));
        } finally {
            // Cleared in finally even when a close throws, so a later from opens a fresh channel
            // and a later close does not close the same objects twice.
            channel = null;
            reader = null;
            referencedReader = null;
        }
    }
}
