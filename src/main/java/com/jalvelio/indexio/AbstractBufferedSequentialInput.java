/*
 * Serves reads and skips from a fixed buffer that subclasses fill through readInput and skipInput.
 * Both operations drain the buffer and refill it when it is empty, and skip bypasses the buffer
 * through skipInput when it can.
 */
package com.jalvelio.indexio;

import java.io.EOFException;
import java.io.IOException;

abstract class AbstractBufferedSequentialInput implements SequentialInput {
	private final byte[] buffer;
	private int bufferPosition;
	private int bufferLimit;
	private boolean inputEnd;

	AbstractBufferedSequentialInput(int bufferSize) {
		this.buffer = new byte[bufferSize];
		this.bufferLimit = buffer.length;
		// Position equals limit, so the first read triggers a refill.
		this.bufferPosition = bufferLimit;
	}

	protected abstract int readInput(byte[] dest, int offset, int length) throws IOException;
	protected abstract int skipInput(int length) throws IOException;

	/**
	 * Reads until the buffer is full or input ends. On end it keeps the partial data and sets
	 * inputEnd, so the next refill throws EOFException. It throws at once if nothing was read.
	 */
	private void refill() throws IOException {
		if (inputEnd){
			throw new EOFException();
		}

		bufferPosition = 0;

		for (int n = 0; n < buffer.length;){
			int count = readInput(buffer, n, buffer.length - n);
			if (count < 0){
				bufferLimit = n;
				inputEnd = true;
				if (bufferLimit == 0) {
					throw new EOFException();
				}
				return;
			}

			n += count;
		}
	}

	@Override
	public byte read() throws IOException {
		if (bufferPosition == bufferLimit){
			refill();
		}

		return buffer[bufferPosition++];
	}

	@Override
	public void read(byte[] b, int offset, int length) throws IOException {
		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}

		for (int n = 0; n < length;){
			if (bufferPosition == bufferLimit){
				refill();
			}

			// Copies at most what is buffered, so a request longer than the buffer spans several
			// refills and ends in EOFException if input runs out.
			int count = Math.min(bufferLimit - bufferPosition, length - n);
			System.arraycopy(buffer, bufferPosition, b, n + offset, count);
			bufferPosition += count;
			n += count;
		}
	}

	@Override
	public void skip(int length) throws IOException {
		if (length < 0) {
			throw new IndexOutOfBoundsException();
		}

		for (int n = 0; n < length;) {
			if (bufferPosition == bufferLimit){
				// buffer exhausted: skip directly in the input, fall back to reading when nothing was skipped
				int skipped = skipInput(length - n);
				if (skipped == 0){
					refill();
				}
				else {
					n += skipped;
				}
			}
			else {
				int count = Math.min(bufferLimit - bufferPosition, length - n);
				bufferPosition += count;
				n += count;
			}
		}
	}
}
