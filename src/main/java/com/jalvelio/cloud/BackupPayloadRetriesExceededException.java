/*
 * An IOException for a backup payload that has used up its retries, whose message is the localized
 * text with the payload name formatted in as argument {0}. It keeps the payload's index, the
 * payload count and the mount id so a handler can tell which payload failed.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

import javax.annotation.Nonnull;

public class BackupPayloadRetriesExceededException extends IOException {

	private final int payloadIndex;
	private final int payloadCount;
	private final UUID mountId;

	public BackupPayloadRetriesExceededException(String payloadName, int payloadIndex, int payloadCount, UUID mountId, @Nonnull StringResource strRes) {
		// MessageFormat fills {0} in the looked-up pattern with the payload name.
		super(MessageFormat.format(strRes.getString("backup.payload.retries.exceeded.for.index.0"), payloadName));
		this.payloadIndex = payloadIndex;
		this.payloadCount = payloadCount;
		this.mountId = mountId;
	}

	public int getPayloadIndex() {
		return payloadIndex;
	}

	public int getPayloadCount() {
		return payloadCount;
	}

	public UUID getMountId() {
		return mountId;
	}

}
