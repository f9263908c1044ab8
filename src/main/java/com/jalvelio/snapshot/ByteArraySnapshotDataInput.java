/*
 * Serves SnapshotDataInput reads from an in-memory array. It keeps its own int cursor and pushes
 * it into the wrapping ByteBuffer before each read, so seek is only an assignment.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ByteArraySnapshotDataInput extends AbstractSnapshotDataInput {

	private final ByteBuffer buffer;

	private int position;

	public ByteArraySnapshotDataInput(byte[] data) {
		Preconditions.checkNotNull(data, "data");
		this.buffer = ByteBuffer.wrap(data);
	}

	@Override
	public long position() {
		return position;
	}

	@Override
	public void seek(long position) {
		// Only the upper bound is checked here; a negative position, or one beyond the array
		// length, fails on the next read when ByteBuffer.position rejects it.
		Preconditions.checkArgument(position <= Integer.MAX_VALUE, "position %s must be less than or equal to %s",
				position, Integer.MAX_VALUE);
		this.position = (int) position;
	}

	@Override
	public byte readInt8() throws IOException {
		buffer.position(position);
		if (!buffer.hasRemaining()) {
			throw new EOFException();
		}
		byte result = buffer.get();
		position += 1;
		return result;
	}

	@Override
	protected void readFully(byte[] data, int length) throws IOException {
		buffer.position(position);
		// If fewer bytes remain than requested, EOFException is thrown before anything is copied,
		// and the cursor does not move.
		if (buffer.remaining() < length) {
			throw new EOFException();
		}
		buffer.get(data, 0, length);
		position += length;
	}

	@Override
	public void close() throws IOException {
		// nothing to do; this class does not hold resources
	}
}
