/*
 * Signals that a backup was cancelled, building its message from the cancellation token's source.
 * The source value "Storage Platform" gets its own fixed text, and any other source is inserted
 * into a generic cancelled-by template.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

public class BackupPayloadCancelledException extends InterruptedIOException
{
	public BackupPayloadCancelledException(@Nonnull final CancellationToken token, @Nonnull final StringResource strRes)
	{
		super(getMessageForSource(token.getSource().toValue(), strRes));
	}

	private static String getMessageForSource(final String source, final StringResource strRes)
	{
		switch (source)
		{
		// The match is exact and case-sensitive, so any other spelling falls through to the
		// generic text; a null source would throw NullPointerException at the switch.
		case "Storage Platform":
			return strRes.getString("the.backup.was.cancelled.on.the.storage.platform");
		default:
			return MessageFormat.format(strRes.getString("cancelled.by.0"), source);
		}
	}
}
