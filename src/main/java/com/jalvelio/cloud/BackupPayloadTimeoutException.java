/*
 * An IOException for a payload transfer that timed out, whose localized message has the mount id
 * formatted in as argument {0}; the mount id is also kept for callers.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

import javax.annotation.Nonnull;

public class BackupPayloadTimeoutException extends IOException {

	private final UUID mountId;

	public BackupPayloadTimeoutException(UUID mountId, @Nonnull StringResource strRes) {
		super(MessageFormat.format(strRes.getString("backup.payload.transfer.timed.out.for.index.0"), mountId));
		this.mountId = mountId;
	}

	public UUID getMountId() {
		return mountId;
	}
}
