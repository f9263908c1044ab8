/*
 * Restores the payload of one item from backup data into an output writer, and retries when reads
 * fail. deserialize opens the item's data through RestoreItemDataLookup and hands it to
 * restorePayloadEntry. That method writes each data chunk, adds per-block MD5 digests to the entry
 * digest, and commits when it reaches the END chunk. The status it returns decides the
 * bookkeeping. A read error that is still there after the loop deletes the partial output and
 * throws PayloadRestoreException. A skip error marks the item as failed and skipped. A completed
 * item has its digest checked against the stored hash and is then counted. One 65536-byte buffer
 * is reused for every chunk read.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ItemOutput;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestoreItemDeserializer
{
    /**
     * READ_ERROR sends deserialize around its loop again. SKIP_ERROR marks the item failed without
     * a retry. COMPLETED means the END chunk was committed.
     */
    enum RestoreEntryStatus
    {
        READ_ERROR,
        SKIP_ERROR,
        COMPLETED
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreItemDeserializer.class);
    private final ByteBuffer buffer = ByteBuffer.allocate(65536);
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final RestoreItemDataLookup restoreItemDataLookup;
    private final RestoreAccumulator statistics;

    RestoreItemDeserializer(
            StringResource strRes,
            CancellationToken cancellationToken,
            RestoreItemDataLookup restoreItemDataLookup,
            RestoreAccumulator statistics)
    {
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.restoreItemDataLookup = restoreItemDataLookup;
        this.statistics = statistics;
    }

    /**
     * entryDigest may be null, and then no integrity check is made. The method returns normally
     * for skipped or missing items and throws PayloadRestoreException when reads still fail after
     * the loop.
     */
    void deserialize(RestoreDataVisitor.RestoreDataWriter itemWriter, IndexItemCommonEntry item, Hash hash, MessageDigest entryDigest, ItemOutput itemOutput) throws InterruptedIOException
    {
        RestoreEntryStatus restoreEntryStatus = RestoreEntryStatus.READ_ERROR;
        // retryCount only decides whether the retry message is logged. The loop has no attempt
        // limit: it goes on while the lookup is open and reads fail. If the lookup is already
        // closed, the loop does not run at all and the READ_ERROR branch below ends the restore.
        for (int retryCount = 0; restoreItemDataLookup.isOpen() && restoreEntryStatus == RestoreEntryStatus.READ_ERROR; )
        {
            RestoreExecutionAccumulator executionStats = statistics.getExecution();
            // The lookup is given two values: the restored size plus the skipped size so far, and
            // the current item's byte position. For example, after restored items of 100 and 50
            // bytes and a skipped item of 20 bytes, it gets 170 and the current position.
            long offsetInBytesFromStartOfFirstItem = executionStats.getCurrentPosition();
            try (RestoreItemData itemData = restoreItemDataLookup.get(
                    item.getId(),
                    item.getThumbprint(),
                    executionStats.getTotalSize() + executionStats.getSkippedTotalSize(),
                    offsetInBytesFromStartOfFirstItem))
            {
                // The retry message is logged from the second attempt on, because retryCount is
                // only raised after this check.
                if (retryCount > 0)
                {
                    LOGGER.info(strRes.format("retrying.restore.item.0", itemWriter.getPath().getFinalTreePath().getFullPath(File.separator)));
                }
                retryCount++;

                restoreEntryStatus = restorePayloadEntry(itemWriter, itemData, entryDigest, hash);
            }
            catch (RestoreItemDataReadException e)
            {
                restoreEntryStatus = RestoreEntryStatus.READ_ERROR;
                String message = Throwables.getRootCause(e).getMessage();
                String formattedMessage = message == null ? strRes.getString("undetermined.cause") : message;
                LOGGER.warn(strRes.format("could.not.read.item.0.1", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator), formattedMessage), e);
            }
            catch (RestoreItemDataMissingException e)
            {
                statistics.getExecution().addItemError(item.getPath());
                LOGGER.error(strRes.format("this.item.cannot.be.restored.no.data.available", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                return;
            }
        }

        switch (restoreEntryStatus)
        {
            // After the loop, READ_ERROR means the lookup closed while reads were still failing.
            // The item is counted as an error and as skipped, and the writer is closed and the
            // output deleted before the throw. An InterruptedIOException during cleanup is thrown
            // instead, while other IO failures are only logged.
            case READ_ERROR:
            {
                statistics.getExecution().addItemError(item.getPath());
                statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
                LOGGER.error(strRes.format("could.not.read.item.0.from.payload", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                LOGGER.info(strRes.format("cleaning.up.output.of", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                try
                {
                    itemWriter.close();
                    itemOutput.delete();
                }
                catch (InterruptedIOException e)
                {
                    throw e;
                }
                catch (IOException e)
                {
                    LOGGER.error(strRes.format("could.not.cleanup.output", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)), e);
                }

                throw new PayloadRestoreException(strRes.getString("restore.aborted.no.more.retries.available"));
            }

            case SKIP_ERROR:
            {
                statistics.getExecution().addItemError(item.getPath());
                statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
                return;
            }

            case COMPLETED:
            {
                // digest() completes the entry digest, which covers every chunk written. A
                // mismatch adds an error, yet the item is still counted by addItem below, so it
                // shows up in both counts.
                if (entryDigest != null && !Arrays.equals(entryDigest.digest(), hash.getData()))
                {
                    statistics.getExecution().addItemError(item.getPath());
                    LOGGER.error(strRes.format("corruption.detected.in.restored.item", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                }

                statistics.getExecution().addItem(item.getPath(), item.getThumbprint().getSize());
                LOGGER.info(strRes.format("restored", itemOutput.getOutputPath().getFinalTreePath().getFullPath(File.separator)));
                break;
            }
        }
    }

    /**
     * Reads chunks until one of three things happens. END commits the output and returns
     * COMPLETED. An ERROR chunk, corrupted data, a commit failure or a write failure returns
     * SKIP_ERROR. A read failure returns READ_ERROR, so the caller can reopen the data and retry.
     */
    private RestoreEntryStatus restorePayloadEntry(
            RestoreDataVisitor.RestoreDataWriter writer,
            RestoreItemData itemData,
            MessageDigest entryDigest,
            Hash hash) throws InterruptedIOException
    {
        while (true)
        {
            if (cancellationToken.isCancelled())
            {
                throw new RestoreCancelledException(strRes, cancellationToken);
            }

            Chunk chunk;
            try
            {
                chunk = itemData.readChunk(buffer);
            }
            catch (RestoreItemDataCorruptedException e)
            {
                LOGGER.error(strRes.format("could.not.restore.item.payload.for.data.corrupted", writer.getPath().getFinalTreePath().getFullPath(File.separator)), e);
                return RestoreEntryStatus.SKIP_ERROR;
            }
            catch (RestoreItemDataReadException e)
            {
                LOGGER.warn(strRes.format("could.not.read.item.0.from.payload", writer.getPath().getFinalTreePath().getFullPath(File.separator)), e);
                return RestoreEntryStatus.READ_ERROR;
            }
            if (chunk.getType() == Chunk.Type.END)
            {
                try
                {
                    writer.commit();
                }
                catch (InterruptedIOException e)
                {
                    throw e;
                }
                catch (IOException e)
                {
                    LOGGER.error(strRes.format("could.not.restore.item.0.1", writer.getPath().getFinalTreePath().getFullPath(File.separator), e.getMessage()), e);
                    return RestoreEntryStatus.SKIP_ERROR;
                }

                // Only a successful commit adds the bytes read from the item data to the processed
                // size.
                statistics.getExecution().addProcessedSize(itemData.getReadLength());
                break;
            }
            else if (chunk.getType() == Chunk.Type.ERROR)
            {
                LOGGER.error(strRes.format("could.not.restore.item.payload.for.0.no.data.available", writer.getPath().getFinalTreePath().getFullPath(File.separator)));
                return RestoreEntryStatus.SKIP_ERROR;
            }

            // A chunk type other than END, ERROR or DATA fails here with IllegalStateException.
            Preconditions.checkState(chunk.getType() == Chunk.Type.DATA, "only data chunks supported");

            if (cancellationToken.isCancelled())
            {
                throw new RestoreCancelledException(strRes, cancellationToken);
            }

            try
            {
                writer.write(chunk);
            }
            catch (InterruptedIOException e)
            {
                throw e;
            }
            catch (IOException e)
            {
                LOGGER.error(strRes.format("could.not.restore.item.0.1", writer.getPath().getFinalTreePath().getFullPath(File.separator), e.getMessage()), e);
                try
                {
                    itemData.consumeFully();
                }
                catch (RestoreItemDataReadException innerException)
                {
                    LOGGER.warn(strRes.format("could.not.consume.item.payload.for", writer.getPath().getFinalTreePath().getFullPath(File.separator)), innerException);
                }

                return RestoreEntryStatus.SKIP_ERROR;
            }

            // The digest is updated only after the write succeeds, so it covers exactly the chunks
            // that were written.
            digestChunk(entryDigest, chunk, hash);
        }

        return RestoreEntryStatus.COMPLETED;
    }

    /**
     * Cuts the chunk into pieces of hash.getBlockSize() bytes, counted from the start of the
     * chunk, takes the MD5 of each piece, and feeds each result into the entry digest. For
     * example, a 10000-byte chunk with a block size of 4096 gives pieces of 4096, 4096 and 1808
     * bytes, so three MD5 values are added.
     */
    private void digestChunk(@Nullable MessageDigest entryDigest, Chunk chunk, Hash hash)
    {
        if (entryDigest != null)
        {
            getBlockDigest().ifPresent(
                    blockDigest ->
                    {
                        for (int i = 0; i < chunk.getDataLength(); i += hash.getBlockSize())
                        {
                            blockDigest.reset();
                            blockDigest.update(
                                    chunk.getData(),
                                    chunk.getDataOffset() + i,
                                    Math.min(chunk.getDataLength() - i, hash.getBlockSize()));
                            entryDigest.update(blockDigest.digest());
                        }
                    });
        }
    }

    /**
     * Makes a new MD5 instance on each call. If MD5 is not available, the error is logged and an
     * empty result is returned, so digestChunk adds nothing for that chunk.
     */
    private Optional<MessageDigest> getBlockDigest()
    {
        String hashAlgorithm = "MD5";

        try
        {
            return Optional.of(MessageDigest.getInstance(hashAlgorithm));
        }
        catch (NoSuchAlgorithmException e)
        {
            LOGGER.error(strRes.format("unknown.hash.algorithm", hashAlgorithm), e);
            return Optional.empty();
        }
    }
}
