/*
 * Drives one payload entry at a time through a patch entry writer that the subclass creates.
 * writeEntryStart creates that writer and writes its header; writeEntryEnd closes it and records
 * the thumbprint, the reference and the hard link; revertEntry discards it. The current entry
 * writer lives in a shared field, so for each entry the calls must run as start, then end or
 * revert, before the next start. Each failure aborts the shared token before the exception leaves;
 * InterruptedIOException becomes PayloadInterruptedException and any other IOException becomes
 * PayloadProduceException.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.UUID;

abstract class AbstractMountPointPayloadEntryWriter
	implements MountPointPayloadEntryWriter {

	private final Type type;
	protected final AbstractMountPointPayloadWriter payloadWriter;
	protected final AbortionToken abortionToken;
	/**
	 * Null between entries: writeEntryStart sets it, and writeEntryEnd and revertEntry reset it to
	 * null in finally blocks, even when they fail.
	 */
	PatchPayloadEntryWriter payloadEntryWriter = null;

	AbstractMountPointPayloadEntryWriter(
		AbstractMountPointPayloadWriter payloadWriter,
		Type type,
		AbortionToken abortionToken) {
		this.payloadWriter = payloadWriter;
		this.type = type;
		this.abortionToken = abortionToken;
	}

	protected abstract PatchPayloadEntryWriter createPayloadEntryWriter(
		int currentItemId,
		Thumbprint patchThumbprint)
		throws IOException;

	@Override
	public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
		try {
			payloadEntryWriter = createPayloadEntryWriter(currentItemId, patchThumbprint);
			payloadEntryWriter.writeHeader();
		} catch (InterruptedIOException ex) {
			abortionToken.abort();
			throw new PayloadInterruptedException(ex);
		} catch (IOException ex) {
			abortionToken.abort();
			throw new PayloadProduceException(ex);
		} catch (Exception ex) {
			abortionToken.abort();
			throw ex;
		}
	}

	@Override
	public void writeEntryEnd(
		int currentItemId,
		Thumbprint thumbprint,
		HardLinkTracker hardLinkTracker) {
		try {
			// The one payload id keys both the single-entry reference map and the hard link
			// tracker registration.
			UUID payloadId = payloadWriter.getPayloadId();
			PayloadEntryReference reference = payloadEntryWriter.writeEndOfPayload();
			payloadWriter.writeThumbprintEntry(thumbprint);
			payloadWriter.writeReferenceEntry(
				currentItemId,
				Collections.singletonMap(payloadId, reference));
			hardLinkTracker.register(payloadId, reference);
		} catch (InterruptedIOException ex) {
			abortionToken.abort();
			throw new PayloadInterruptedException(ex);
		} catch (IOException ex) {
			abortionToken.abort();
			throw new PayloadProduceException(ex);
		} catch (Exception ex) {
			abortionToken.abort();
			throw ex;
		} finally {
			payloadEntryWriter = null;
		}
	}

	void revertEntry() {
		try {
			if (payloadEntryWriter != null) {
				payloadEntryWriter.revert();
			}
		} catch (InterruptedIOException ex) {
			abortionToken.abort();
			throw new PayloadInterruptedException(ex);
		} catch (IOException ex) {
			abortionToken.abort();
			throw new PayloadProduceException(ex);
		} finally {
			payloadEntryWriter = null;
		}
	}

	@Override
	public Type getType() {
		return type;
	}
}
