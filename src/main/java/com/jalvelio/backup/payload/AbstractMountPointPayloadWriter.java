/*
 * Gives each payload writer a random UUID, fixed at construction, and leaves the creation of full
 * and patch entries to subclasses.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.Thumbprint;

import java.io.IOException;
import java.util.UUID;

/**
 * Creates a payload.
 */
public abstract class AbstractMountPointPayloadWriter
	implements MountPointPayloadWriter {

	/**
	 * Shared by every entry this writer produces; entry writers read it when they record
	 * references.
	 */
	private final UUID payloadId;

	public AbstractMountPointPayloadWriter() {
		payloadId = UUID.randomUUID();
	}

	protected UUID getPayloadId() {
		return payloadId;
	}

	protected abstract PatchPayloadEntryWriter startFullPayloadEntry(int id)
		throws IOException;

	protected abstract PatchPayloadEntryWriter startPatchPayloadEntry(
		int id,
		Thumbprint patchThumbprint)
		throws IOException;
}
