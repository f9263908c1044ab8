package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link MountPointPayloadEntryWriter} encapsulates the primary @{link MountPointPayloadEntryWriter} and any secondary ones. If a secondary writer throws
 * a {@link PayloadProduceException}, the writer is removed from the list permanently and the backup can continue.
 */
class ListMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListMountPointPayloadEntryWriter.class);

    private final List<MountPointPayloadEntryWriter> writers;
    private final List<MountPointPayloadEntryWriter> failures;

    ListMountPointPayloadEntryWriter(List<MountPointPayloadEntryWriter> writers) {
        // Copied because failed secondaries are later removed from this list, so the caller's list
        // is never changed.
        this.writers = Lists.newArrayList(writers);
        failures = Lists.newArrayListWithCapacity(writers.size());
    }

    @Override
    public boolean isPrimary() {
        // The composite reports itself as primary, so if it is nested inside another list writer
        // its failures abort instead of being dropped.
        return true;
    }

    private int handleSecondaryErrors(WriterIntFunction function)
    {
        int size = 0;
        // One failures buffer is reused, so it is cleared at the start of every call.
        failures.clear();
        for (MountPointPayloadEntryWriter writer : writers) {
            try {
                // Every remaining writer is called, in list order. With no primary the result is
                // 0; with several, the last primary's size wins.
                int patchSize = function.apply(writer);
                if (writer.isPrimary()) {
                    // only use size from primary writer
                    size = patchSize;
                }
            } catch (PayloadProduceException ex) {
                if (writer.isPrimary()) {
                    // Writers after a failing primary are not called for this step.
                    throw ex; // primary fails -> abort
                }
                LOGGER.debug("non-primary channel writer failed", ex);
                // Removal is deferred until after the loop, because removing inside the for-each
                // would throw ConcurrentModificationException.
                failures.add(writer);
            }
        }

        // -> remove failures from list
        writers.removeAll(failures);
        return size;
    }

    @Override
    public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
        handleSecondaryErrors(writer -> {
            writer.writeEntryStart(currentItemId, patchThumbprint);
            // Entry start produces no size; 0 is discarded.
            return 0; // no size to return
        });
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        return handleSecondaryErrors(writer -> writer.writeEntryData(dataOffset, dataLength, data));
    }

    @Override
    public int writeEntryData(
            int read,
            ByteBuffer chunk,
            int block1Len,
            Hash footprint1,
            int block2Len,
            Hash footprint2,
            byte[] prevFootprint1,
            byte[] prevFootprint2
    ) {
        return handleSecondaryErrors(writer ->
                writer.writeEntryData(
                        read, chunk,
                        block1Len, footprint1,
                        block2Len, footprint2,
                        prevFootprint1, prevFootprint2
                )
        );
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        // Failed secondaries are dropped from the list, so this can go from true to false during a
        // backup.
        return writers.stream().anyMatch(MountPointPayloadEntryWriter::writeRequiresChunkForUnchangedEntries);
    }

    @Override
    public int writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker)
            throws MissingItemModifiedException {
        // The checked exception is caught per writer so the loop still reaches every writer and
        // the failure cleanup runs.
        MissingItemModifiedExceptionHandler handler
                = new MissingItemModifiedExceptionHandler(
                writer -> writer.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker)
        );

        int size = handleSecondaryErrors(handler);
        // Rethrown only after all writers ran. An exception from any writer, primary or secondary,
        // surfaces here.
        handler.rethrow();
        return size;
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        return handleSecondaryErrors(writer -> writer.entryCorrupt(currentItemId));
    }

    @Override
    public int entryStopped(int currentItemId) {
        return handleSecondaryErrors(writer -> writer.entryStopped(currentItemId));
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        return handleSecondaryErrors(writer -> writer.entryUnchanged(currentItemId, thumbprint, hardLinkTracker));
    }

    /**
     * handle a checked exception ({@link MissingItemModifiedException}) that throws on primary writer. Actually checked exceptions are handled by,
     * particular implementations of {@link WriterIntFunctionThrowsMissingItemModified}
     */
    static class MissingItemModifiedExceptionHandler implements WriterIntFunction {
        private final WriterIntFunctionThrowsMissingItemModified function;
        private MissingItemModifiedException exception;

        MissingItemModifiedExceptionHandler(WriterIntFunctionThrowsMissingItemModified function) {this.function = function;}

        void rethrow() throws MissingItemModifiedException {
            if (exception != null) {
                throw exception;
            }
        }

        @Override
        public int apply(MountPointPayloadEntryWriter writer) {
            try {
                return function.apply(writer);
            } catch (MissingItemModifiedException ex) {
                // If several writers throw, only the last exception is kept. A fresh handler is
                // built for each call.
                exception = ex;
                return 0;
            }
        }
    }

    /**
     * Callback to handle exceptions in secondary channels. This will call a secondary channel with the given parameters and must handle exceptions correctly if
     * that secondary channel does throw.
     */
    private interface WriterIntFunction {
        /**
         * PayloadProduceException passes through this signature, so it must stay unchecked.
         */
        int apply(MountPointPayloadEntryWriter writer);
    }

    /**
     * Callback to handle exceptions in secondary channels. This will call a secondary channel with the given parameters and must handle exceptions correctly if
     * that secondary channel does throw.
     */
    private interface WriterIntFunctionThrowsMissingItemModified {
        int apply(MountPointPayloadEntryWriter writer) throws MissingItemModifiedException;
    }
}
