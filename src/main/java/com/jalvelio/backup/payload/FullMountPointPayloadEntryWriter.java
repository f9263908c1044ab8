/*
 * Writes entries in full copy mode. Each entry writer is started as a full payload entry whatever
 * the patch thumbprint is, and data chunks are forwarded unchanged. Corrupt or stopped entries are
 * reported to the missing entry tracker and then reverted.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.compression.Chunk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * FullMountPointPayloadEntryWriter writes the arriving chunk data to the output payload as is (in case of
 * "full copy" mode).
 */
public class FullMountPointPayloadEntryWriter
	extends AbstractMountPointPayloadEntryWriter {

	private final MissingEntryTracker missingEntryTracker;

	public FullMountPointPayloadEntryWriter(
		AbstractMountPointPayloadWriter payloadWriter,
		MissingEntryTracker missingEntryTracker,
		AbortionToken abortionToken,
		Type type) {
		super(payloadWriter, type, abortionToken);
		this.missingEntryTracker = missingEntryTracker;
	}

	@Override
	protected PatchPayloadEntryWriter createPayloadEntryWriter(
		int currentItemId,
		Thumbprint patchThumbprint)
		throws IOException {
		return payloadWriter.startFullPayloadEntry(currentItemId);
	}

	@Override
	public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
		try {
			return payloadEntryWriter.writeDataChunk(
				Chunk.dataChunk(dataOffset, dataLength, data));
		} catch (InterruptedIOException ex) {
			// Aborts only when the token is not yet aborted; an IOException is passed along to
			// abort.
			if (!abortionToken.isAborted()) {
				abortionToken.abort();
			}
			throw new PayloadInterruptedException(ex);
		} catch (IOException ex) {
			if (!abortionToken.isAborted()) {
				abortionToken.abort(ex);
			}
			throw new PayloadProduceException(ex);
		}
	}

	@Override
	public int writeEntryData(int read,
		ByteBuffer chunk,
		int block1Len,
		Hash footprint1,
		int block2Len,
		Hash footprint2,
		byte[] prevFootprint1,
		byte[] prevFootprint2) {
		// Full mode needs no footprints: the first read bytes of the buffer's backing array are
		// written as one data chunk from offset 0, and the hash arguments are ignored.
		return writeEntryData(0, read, chunk.array());
	}

	@Override
	public void entryCorrupt(int currentItemId) {
		// The tracker is told first; then the partly written entry is reverted and the entry
		// writer is cleared.
		missingEntryTracker.entryCorrupt(currentItemId);
		revertEntry();
	}

	@Override
	public void entryStopped(int currentItemId) {
		missingEntryTracker.entryStopped(currentItemId);
		revertEntry();
	}

	@Override
	public void entryUnchanged(
		int currentItemId,
		Thumbprint thumbprint,
		HardLinkTracker hardLinkTracker) {
		// An unchanged entry is closed like any finished entry, which writes its end, its
		// thumbprint and its reference.
		writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);
	}
}
