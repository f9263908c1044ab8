/*
 * Signals that the storage platform aborted a backup transfer, with its message looked up from the
 * string resource; as an InterruptedIOException it reaches IOException handlers.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;

import javax.annotation.Nonnull;

public class BackupPayloadAbortedException extends InterruptedIOException
{
	public BackupPayloadAbortedException(@Nonnull final StringResource strRes)
	{
		super(strRes.getString("the.backup.was.aborted.by.the.storage.platform"));
	}
}
