/*
 * Signals that the storage platform aborted a restore. The message is looked up in the string
 * resource when the exception is built.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.io.InterruptedIOException;

import javax.annotation.Nonnull;

/**
 * Extends InterruptedIOException so IOException handlers also catch it.
 */
public class RestorePayloadAbortedException extends InterruptedIOException {
    public RestorePayloadAbortedException(@Nonnull final StringResource strRes) {
        super(strRes.getString("the.restore.was.aborted.by.the.storage.platform"));
    }
}
