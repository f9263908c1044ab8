/*
 * An output stream that, while capture is enabled, holds written bytes in a buffer instead of
 * passing them on, so that a whole small file can be gathered before it reaches the wrapped
 * stream. As soon as a write would take the bytes after the mark past the small file threshold,
 * capture turns off. The buffered bytes are then released to the wrapped stream, and that write
 * and all later ones go straight through. mark can be set only once between resets, and reset
 * empties the buffer for the next capture.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.Capturer;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallFileTrackingOutputStream extends OutputStream implements Capturer {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmallFileTrackingOutputStream.class);
    /**
     * A mark of -1 means no mark has been set, so every buffered byte counts towards the
     * threshold.
     */
    private static final int UNINITIALIZED_MARK = -1;
    private static final int MAX_SMALL_FILE_HEADER_SIZE = 1024;
    private final int smallFileThreshold;
    private final ByteBuffer buffer;
    private final OutputStream stream;
    private int markPosition;
    private boolean capturing;
    private final StringResource strRes;

    public SmallFileTrackingOutputStream(OutputStream stream, int smallFileThreshold, StringResource strRes) {
        this.markPosition = UNINITIALIZED_MARK;
        Preconditions.checkNotNull(strRes, "strRes");
        this.stream = stream;
        this.smallFileThreshold = smallFileThreshold;
        this.strRes = strRes;
        // The buffer has room for the threshold plus the header limit: a threshold of 4096 gives a
        // capacity of 5120 bytes.
        this.buffer = ByteBuffer.allocate(smallFileThreshold + MAX_SMALL_FILE_HEADER_SIZE);
    }

    // Only bytes captured after the mark count towards the small file size.
    private boolean willFit(int length) {
        // Example: with the mark at 100 and position 300, a 50-byte write gives 300 - 100 + 50 =
        // 250, which is then compared with the threshold.
        int smallFileSize = this.buffer.position() - (this.markPosition == UNINITIALIZED_MARK ? 0 : this.markPosition) + length;
        return smallFileSize <= this.smallFileThreshold;
    }

    public void write(int b) throws IOException {
        if (this.capturing) {
            if (this.willFit(1)) {
                this.buffer.put((byte) b);
                return;
            }

            // Capture stops before the release so that the buffered bytes reach the stream first,
            // which keeps the byte order; the current byte follows them below.
            this.capturing = false;
            this.release();
        }

        this.stream.write(b);
    }

    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        if (this.capturing) {
            if (this.willFit(length)) {
                this.buffer.put(b, offset, length);
                return;
            }

            // Once capture is off, the whole array segment goes straight to the stream, even
            // though part of it might have fitted in the buffer.
            this.capturing = false;
            this.release();
        }

        this.stream.write(b, offset, length);
    }

    public void flush() throws IOException {
        this.stream.flush();
    }

    public void close() throws IOException {
        if (this.capturing) {
            // Closing while capturing only logs a warning before the wrapped stream is closed.
            LOGGER.warn(this.strRes.getString("closing.internal.stream.during.capture"));
        }

        this.stream.close();
    }

    public void enableCapture() {
        this.capturing = true;
    }

    public void disableCapture() {
        this.capturing = false;
    }

    public boolean isCapturing() {
        return this.capturing;
    }

    public void mark() {
        Preconditions.checkState(this.markPosition == UNINITIALIZED_MARK, "mark already initialized");
        int position = this.buffer.position();
        // Keeping the mark below 1024 and the bytes after it within the threshold means the buffer
        // can never be written past its capacity.
        Preconditions.checkState(position < MAX_SMALL_FILE_HEADER_SIZE, "mark position %s exceeds maximum small file header size %s", position, MAX_SMALL_FILE_HEADER_SIZE);
        this.markPosition = position;
    }

    public void reset() {
        // clear only moves the position back to zero and discards the mark; the next capture
        // overwrites the old bytes from the start.
        this.buffer.clear();
        this.markPosition = UNINITIALIZED_MARK;
    }

    public void release() throws IOException {
        // Writes bytes 0 through the current position but leaves the position unchanged.
        this.stream.write(this.buffer.array(), 0, this.buffer.position());
    }

    // Overwrites the first buffered byte with a fixed marker value.
    public void commit() {
        // An absolute put leaves the buffer position unchanged, so it affects only bytes already
        // captured, and it reaches the stream only if release is called afterwards.
        this.buffer.put(0, (byte) 6);
    }
}
