/*
 * Fans one mount point backup out to a primary output and to copy outputs, keeping the primary
 * first and the copies after it in their given order. Index writing, cache writing, index size and
 * mount id go only through the primary. Payload writers, empty-output deletion, index upload and
 * closing apply to every output in that order.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.ListMountPointPayloadWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.payload.PayloadType;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

/**
 * Writes a single backup to a primary output and any number of secondary outputs.
 */
class ListMountPointBackupOutput implements MountPointBackupOutputControl {
    private final MountPointBackupOutput primary;
    /**
     * Holds the primary at position 0 followed by the copies; the primary is also kept separately
     * to route the calls that use a single output.
     */
    private final List<MountPointBackupOutput> outputs;

    /**
     * Creates an instance of the class.
     * @param primary the primary {@link MountPointBackupOutput}
     * @param others the secondary {@link MountPointBackupOutput}s
     */
    ListMountPointBackupOutput(MountPointBackupOutput primary, List<MountPointBackupOutput> others) {
        this.primary=primary;
        this.outputs=Lists.newArrayListWithExpectedSize(1+others.size());
        outputs.add(primary);
        outputs.addAll(others);
    }

    @Override
    public UUID getMountId() {
        return primary.getMountId();
    }

    @Override
    public IndexOutput openIndexWriter(TreePath indexPath, Optional<IndexHeaderCustomizer> customizer) throws IOException {
        return primary.openIndexWriter(indexPath, customizer);
    }

    @Override
    public MountPointPayloadWriter openPayloadWriter(String payloadName, int payloadIndex, int payloadCount, PayloadType payloadType, AtomicInteger stopItemId, ProgressCallback progress, CancellationToken cancellationToken) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException {
        final List<MountPointPayloadWriter> writers=new ArrayList<>();
        try {
            for(MountPointBackupOutput output: outputs) {
                // Only the primary reports progress; every other output receives
                // ProgressCallback.ignored(), so progress is not counted once per copy.
                final MountPointPayloadWriter payloadWriter=output.openPayloadWriter(payloadName, payloadIndex, payloadCount, payloadType, stopItemId, output.equals(primary) ? progress : ProgressCallback.ignored(), cancellationToken);
                writers.add(payloadWriter);
            }
        } catch(Throwable e) {
            for(MountPointPayloadWriter writer: writers) {
                try {
                    writer.close();
                } catch(Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            throw e;
        }
        // The opened writers are combined in the same order as the outputs, primary first.
        return new ListMountPointPayloadWriter(writers);
    }

    @Override
    public CacheWriter openCacheWriter() throws IOException {
        return primary.openCacheWriter();
    }

    @Override
    public long getIndexSize() throws IOException {
        return primary.getIndexSize();
    }

    @Override
    public void deleteEmptyOutput() throws IOException {
        // Runs in list order; an exception from one output stops the loop before later outputs are
        // handled.
        for(MountPointBackupOutput output: outputs) output.deleteEmptyOutput();
    }

    @Override
    public void uploadIndex() throws IOException, StoragePlatformException {
        // Upload follows the same order, so the primary's index is uploaded before any copy's.
        for(MountPointBackupOutput output: outputs) output.uploadIndex();
    }

    @Override
    public void close() throws IOException {
        Closeables.close(outputs);
    }
}
