/*
 * Signals a cancelled restore as an InterruptedIOException, with the message from resource
 * "cancelled.by.0" formatted with the token's source.
 */
package com.jalvelio.restore;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;
import java.text.MessageFormat;

public class RestoreCancelledException
    extends InterruptedIOException
{
    public RestoreCancelledException(
        final StringResource strRes,
        final CancellationToken token)
    {
        super(MessageFormat.format(strRes.getString("cancelled.by.0"), token.getSource()));
    }
}
