/*
 * Writes a mount point payload as full data rather than as patches: every entry is started through
 * the full-entry factory whatever thumbprint the previous backup had, chunk bytes go out as raw
 * data chunks, and unchanged entries are simply closed as normal entry ends. Corrupt or stopped
 * entries are first reported to the missing-entry tracker and then reverted through the base
 * class, so the tracker learns of each one before its partial data is dropped.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.compression.Chunk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.UUID;

public
class FullMountPointPayloadEntryWriter extends AbstractMountPointPayloadEntryWriter {
	private final FullPayloadEntryFactory fullEntryFactory;
	private final MissingEntryTracker     missingEntryTracker;
	private final BackupPerformance performanceService;

	public
	FullMountPointPayloadEntryWriter( boolean primary
			, UUID payloadId
			, FullPayloadEntryFactory fullEntryFactory
			, MountPointPayloadWriter  payloadWriter
			, MissingEntryTracker      missingEntryTracker
			, FailureToken             failureToken
			, BackupPerformance performanceService) {
		super( primary, payloadId, payloadWriter, failureToken );
		this.fullEntryFactory = fullEntryFactory;
		this.missingEntryTracker = missingEntryTracker;
		this.performanceService = performanceService;
	}

	@Override
	protected
	PatchPayloadEntryWriter createPayloadEntryWriter(
		  int currentItemId, Thumbprint patchThumbprint) throws IOException {
		// The patch thumbprint is ignored, so an entry is never written as a patch against earlier
		// data.
		return fullEntryFactory.startFullPayloadEntry( currentItemId );
	}

	@Override
	public
	int writeEntryData( int dataOffset, int dataLength, byte[] data ) {
		// Write time is recorded under the "writing output" tracker, which try-with-resources
		// closes even when the write throws.
		try (Tracker ignored = performanceService.track("writing output")){
			return payloadEntryWriter.writeDataChunk( Chunk.dataChunk(dataOffset, dataLength, data) );
		}
		catch( InterruptedIOException ex ){
			// The failure token is set before the unchecked exception is thrown; the interrupted
			// case must be caught first because InterruptedIOException is itself an IOException.
			failureToken.fail( ex );
			throw new PayloadInterruptedException( ex );
		}
		catch( IOException ex ){
			failureToken.fail( ex );
			throw new PayloadProduceException( ex );
		}
	}

	@Override
	public
	int writeEntryData(int dataLength, ByteBuffer chunk, int block1Len, Hash footprint1
	  , int block2Len, Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2){
		// a full payload writes the raw chunk data only
		return writeEntryData(0, dataLength, chunk.array());
	}

	@Override
	public boolean writeRequiresChunkForUnchangedEntries() {
		return true;
	}

	@Override
	public
	int entryCorrupt( int currentItemId ) {
		missingEntryTracker.entryCorrupt( currentItemId );
		// Both corrupt and stopped entries return 0 after the revert.
		revertEntry();
		return 0;
	}

	@Override
	public
	int entryStopped( int currentItemId ) {
		missingEntryTracker.entryStopped( currentItemId );
		revertEntry();
		return 0;
	}

	@Override
	public
	int entryUnchanged( int currentItemId, Thumbprint thumbprint
			, HardLinkTracker hardLinkTracker ) {
		writeEntryEnd( currentItemId, thumbprint, hardLinkTracker );
		return 0;
	}
}
