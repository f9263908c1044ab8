/*
 * Wraps a SeekableByteListChannel so that any IOException or RuntimeException raised by an
 * operation is first handed to the AbortionToken and then rethrown unchanged. Every method except
 * isOpen follows the same catch, abort, rethrow pattern. The token therefore learns of a failure
 * even when the caller catches and ignores the exception.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.AbortionToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class AbortableSeekableByteChannel implements SeekableByteChannel {
    private final SeekableByteListChannel channel;
    private final AbortionToken abortionToken;

    public AbortableSeekableByteChannel(SeekableByteListChannel channel, AbortionToken abortionToken) {
        this.channel = channel;
        this.abortionToken = abortionToken;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {

        try {
            return channel.read(dst);
        } catch (IOException | RuntimeException ex) {

            // Only a failure that arrives while the token is not yet aborted reaches abort. Later
            // exceptions are rethrown without another abort call.
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }

            throw ex;
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        try {
            return channel.write(src);
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }

    @Override
    public long position() throws IOException {
        try {
            return channel.position();
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        try {
            channel.position(newPosition);
            // Returns this wrapper rather than the delegate, so chained calls stay under the abort
            // handling.
            return this;
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }

    @Override
    public long size() throws IOException {
        try {
            return channel.size();
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        try {
            channel.truncate(size);
            return this;
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        try {
            // A failing close aborts the token just as a failing read or write does.
            channel.close();
        } catch (IOException | RuntimeException ex) {
            if (!abortionToken.isAborted()) {
                abortionToken.abort(ex);
            }
            throw ex;
        }
    }
}
