/*
 * Hands out one PayloadReader over the single file at globalLocation. The reader is created on the
 * first from call and returned again for every later call. The reader reads through a
 * SuppressCloseSeekableByteChannel wrapper, while close shuts the raw channel itself along with
 * the reader and the referenced payload reader supplier. An open flag, cleared by closed or close,
 * guards from. Unlike SnapshotPayloadReaderProvider, no payload header is checked against an index
 * id.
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

public class GlobalSnapshotPayloadReaderProvider implements PayloadReaderProvider {

    private final StringResource strRes;
    private final Path globalLocation;
    private final SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory;
    private final DecryptionService decryption;
    private final SecureKey backupKey;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    /**
     * Starts true and is only ever set to false, by closed or close, so an instance cannot be
     * reopened.
     */
    private boolean open = true;

    /**
     * These three stay null until the first from call and go back to null in close;
     * referencedReader also stays null when no factory was given.
     */
    private SnapshotReferencedPayloadReaderSupplier referencedReader = null;
    private SeekableByteChannel channel = null;
    private PayloadReader reader = null;

    public GlobalSnapshotPayloadReaderProvider(StringResource strRes, Path globalLocation,
                                               DecryptionService decryption,
                                               SecureKey backupKey, CancellationToken cancellationToken,
                                               FileService fileService) {
        // A null factory makes from build the PayloadReader without a referenced payload reader
        // supplier.
        this(strRes, globalLocation, null, decryption, backupKey, cancellationToken, fileService);
    }

    public GlobalSnapshotPayloadReaderProvider(StringResource strRes, Path globalLocation,
                                               SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory,
                                               DecryptionService decryption,
                                               SecureKey backupKey, CancellationToken cancellationToken,
                                               FileService fileService) {
        this.strRes = strRes;
        this.globalLocation = globalLocation;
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
        // After closed or close this throws IllegalStateException, even if a reader is already
        // cached.
        Preconditions.checkState(open, "payload reader provider must be open");

        // id and totalSize are not used: the first call opens the file, and every later call
        // returns that same reader for any payload id.
        if (reader == null) {
            channel = fileService.newByteChannel(globalLocation,
                    StandardOpenOption.READ);

            SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(
                    new SuppressCloseSeekableByteChannel(channel));
            
            if (referencedPayloadReaderSupplierFactory != null) {
                referencedReader = referencedPayloadReaderSupplierFactory.create(decryption);
            }
            
            // referencedReader is null here when the provider was built without a factory.
            reader = new PayloadReader(strRes,backupKey, decryption, input,
                    referencedReader, cancellationToken);
            
        }

        return reader;
    }

    @Override
    public void closed() {
        // Only marks the provider closed; the channel and readers stay open until close is called.
        open = false;
    }

    @Override
    public void close() throws IOException {
        open = false;

        try {
            // Closes the channel, then the reader, then the referenced reader; the list holds
            // nulls when from was never called or no factory was given.
            Closeables.close(Arrays.asList(channel, reader, referencedReader));
        } finally {
            // Clearing in finally happens even when a close throws, so a second close passes only
            // nulls instead of closing the same objects again.
            channel = null;
            reader = null;
            referencedReader = null;
        }
    }
}
