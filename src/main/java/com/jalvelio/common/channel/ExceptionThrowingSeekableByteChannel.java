/*
 * Substitutes for an absent channel: read, write, both position methods, size and truncate each
 * throw an IOException with the same message, while isOpen returns false and close does nothing.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * Stands for a missing channel: every operation fails with an IOException.
 */
public class ExceptionThrowingSeekableByteChannel implements SeekableByteChannel {

    /**
     * Builds a fresh exception for each call, so each failure carries its own stack trace.
     */
    private static IOException noChannel() {
        return new IOException("no channel available");
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        throw noChannel();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw noChannel();
    }

    @Override
    public long position() throws IOException {
        throw noChannel();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        throw noChannel();
    }

    @Override
    public long size() throws IOException {
        throw noChannel();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw noChannel();
    }

    @Override
    public boolean isOpen() {
        // Reporting closed lets callers that check isOpen avoid the throwing calls, and a no-op
        // close keeps try-with-resources from failing.
        return false;
    }

    @Override
    public void close() {
    }
}
