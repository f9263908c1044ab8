/*
 * Maps a contiguous byte stream onto a fixed ring of equally sized buffers. A writer acquires the
 * next slot at a stream position, fills it, then commits its length; the next acquire must start
 * exactly where the committed head ends. release frees the oldest slots once a reader has passed
 * their successors' start, and list hands out the committed buffers from a start position through
 * the head. A semaphore with one permit per slot blocks acquire while every slot is held. The head
 * fields mark the newest acquired slot, and the tail fields mark the oldest slot still retained.
 */
package com.jalvelio.cloud;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class BackupVirtualPayloadStreamView {

    /**
     * Per slot: the stream offset where it starts (Long.MIN_VALUE while unused), and its committed
     * byte count (0 until commit).
     */
    private final ByteBuffer[] buffers;
    private final long[] positions;
    private final int[] lengths;

    private final AtomicInteger headIndex = new AtomicInteger();
    private final AtomicLong headPosition = new AtomicLong();

    private final AtomicInteger tailIndex = new AtomicInteger();
    private final AtomicLong tailPosition = new AtomicLong();

    private final Semaphore semaphore;

    BackupVirtualPayloadStreamView(int bufferSize, int bufferCount) {
        checkArgument(bufferSize > 0, "buffer size %s must be positive", bufferSize);
        checkArgument(bufferCount > 1, "buffer count %s must be more than or equal to 2", bufferCount);

        ByteBuffer[] buffers = new ByteBuffer[bufferCount];

        long[] positions = new long[bufferCount];
        int[] lengths = new int[bufferCount];

        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = ByteBuffer.allocate(bufferSize);
            positions[i] = Long.MIN_VALUE;
            lengths[i] = 0;
        }

        this.buffers = buffers;
        this.positions = positions;
        this.lengths = lengths;

        // -1 means nothing has been acquired yet. nextIndex(-1) is 0, so the first acquire lands
        // on slot 0, which is the initial tail.
        headIndex.set(-1);
        tailIndex.set(0);

        semaphore = new Semaphore(buffers.length);
    }

    private int nextIndex(int i) {
        // Wraps around the ring: with 4 buffers, 3 becomes 0.
        return (i + 1) % buffers.length;
    }

    public long getViewSize() {
        long head = headPosition.get();
        long tail = tailPosition.get();
        // This is the distance from the tail slot's start to the head slot's start, so the head's
        // own bytes are excluded. With the tail at 0 and the head at 8192, the result is 8192.
        return head - tail;
    }

    public long getHeadPosition() {
        return headPosition.get();
    }

    public void commit(ByteBuffer buffer) {
        // The buffer must be ready to read, with position 0 and limit equal to the bytes written.
        checkArgument(buffer.position() == 0, "buffer position must be zero");
        checkArgument(buffer.limit() > 0, "buffer limit must be greater than zero");

        int headIndex = this.headIndex.get();
        checkState(headIndex != -1, "acquire a buffer before calling commit");
        checkState(buffers[headIndex] == buffer, "must commit the head");
        checkState(lengths[headIndex] == 0, "only one commit allowed");

        // Recording a non-zero length marks the head as committed. The next acquire and list both
        // depend on this.
        lengths[headIndex] = buffer.limit();
    }

    ByteBuffer acquire(long position, long timeoutInMillis) throws InterruptedException {
        int headIndex = this.headIndex.get();

        // The first acquire must be at 0. Each later one must follow a committed head and start at
        // its end; for example, a head at 100 with length 50 requires position 150.
        checkState(
                (position == 0 && headIndex == -1) || position > headPosition.get(),
                "position %s must be greater than head position %s",
                position,
                headPosition.get());

        // a 'headIndex' of -1 means the head is empty (we start new streams at zero)
        if (headIndex != -1) {
            checkState(lengths[headIndex] > 0, "head not committed");
            checkState(
                    positions[headIndex] + lengths[headIndex] == position,
                    "position not equal to head position plus length");
        }

        // On timeout this returns null and changes no state; every slot is still held until
        // release frees one.
        if (!semaphore.tryAcquire(timeoutInMillis, TimeUnit.MILLISECONDS)) {
            return null;
        }

        // Holding a permit means fewer than bufferCount slots are in use, so the slot after the
        // head is not a retained one.
        int tempHeadIndex = nextIndex(headIndex);

        ByteBuffer ret = buffers[tempHeadIndex];
        // clear resets position and limit for reuse. The head index and position are published
        // only after the slot's start and length are reset.
        ret.clear();

        positions[tempHeadIndex] = position;
        lengths[tempHeadIndex] = 0;

        this.headIndex.set(tempHeadIndex);
        this.headPosition.set(position);

        return ret;
    }

    /**
     * Advances the tail while newPosition has reached the start of the next slot, returning one
     * permit per freed slot. The head slot is never freed. For slots at 0, 100 and 200 (head),
     * release(150) frees only the slot at 0 and returns 1.
     */
    int release(long newPosition) {
        checkState(headIndex.get() != -1, "acquire must be called before release");

        int i = tailIndex.get();
        int j = headIndex.get();
        int result = 0;

        while (i != j) {
            int k = nextIndex(i);
            if (newPosition >= positions[k]) {
                positions[i] = Long.MIN_VALUE;
                tailPosition.set(positions[k]);
                tailIndex.set(k);
                semaphore.release();
                i = k;

                result++;
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the slot whose range contains startPosition. Returns -1 when nothing has been
     * acquired or when startPosition is at or past the end of the head's committed data.
     */
    private int findStartBufferIndex(long startPosition) {

        int headIndex = this.headIndex.get();
        if (headIndex == -1) {
            return -1;
        }

        int i = tailIndex.get();
        int j = headIndex;

        while (i != j) {
            // An exact match on a slot's start selects that slot.
            if (startPosition == positions[i]) {
                return i;
            }

            int k = nextIndex(i);

            // Otherwise the position lies inside slot i when it falls before the next slot's
            // start.
            if (startPosition < positions[k]) {
                return i;
            }

            i = k;
        }

        // The head is judged by its committed end, so an uncommitted head (length 0) never
        // matches.
        if (startPosition < positions[j] + lengths[j]) {
            return j;
        }

        return -1;
    }

    /**
     * Returns the ring's own buffers with their position and limit set for reading, so a later
     * list or acquire resets what an earlier caller received.
     */
    public Iterable<ByteBuffer> list(long startPosition) {
        checkArgument(
                startPosition >= tailPosition.get(),
                "start position %s must be greater or equal to the buffer tail position %s",
                startPosition,
                tailPosition.get());

        int startBufferIndex = findStartBufferIndex(startPosition);

        if (startBufferIndex == -1) {
            return Collections.emptyList();
        }

        List<ByteBuffer> result = Lists.newArrayList();

        ByteBuffer startBuffer = buffers[startBufferIndex];
        if (lengths[startBufferIndex] == 0) {
            return Collections.emptyList();
        }

        startBuffer.limit(lengths[startBufferIndex]);
        // The first buffer starts at the offset inside its slot; for a slot at 100 and a start of
        // 130, the position is 30.
        startBuffer.position((int) (startPosition - positions[startBufferIndex]));
        result.add(startBuffer);

        if (startBufferIndex == this.headIndex.get()) {
            return result;
        }

        int i = nextIndex(startBufferIndex);
        int j = this.headIndex.get();

        while (i != j) {
            int length = lengths[i];
            // An uncommitted slot ends the list.
            if (length == 0) {
                return result;
            }

            ByteBuffer buffer = buffers[i];
            buffer.limit(length);
            buffer.position(0);
            result.add(buffer);

            i = nextIndex(i);
        }

        int length = lengths[j];
        if (length == 0) {
            return result;
        }

        ByteBuffer buffer = buffers[j];
        buffer.limit(length);
        buffer.position(0);
        result.add(buffer);

        return result;
    }
}
