/*
 * Collects checksum input in a buffer, 64 KiB by default, and passes it to the wrapped Checksum in
 * large blocks. getValue flushes pending bytes first, and reset discards them.
 */
package com.jalvelio.indexio;

import java.util.zip.Checksum;

class BufferedChecksum implements Checksum {
	private final Checksum checksum;
	private final byte[] buffer;
	private int count;

	BufferedChecksum(Checksum checksum) {
		this(checksum, 64 * 1024);
	}

	BufferedChecksum(Checksum checksum, int size) {
		this.checksum = checksum;
		this.buffer = new byte[size];
	}

	private void flush() {
		if (count == 0) {
			return;
		}

		checksum.update(buffer, 0, count);
		count = 0;
	}

	@Override
	public void update(int b) {
		if (count >= buffer.length) {
			flush();
		}

		buffer[count++] = (byte)b;
	}

	@Override
	public void update(byte[] b, int off, int len) {
		if (len > buffer.length) {
			flush();
			checksum.update(b, off, len);
			return;
		}

		// On overflow, the head of the data fills the buffer, the full buffer is passed on, and
		// the rest starts it anew. For example, size 10, count 8 and len 5 passes 10 bytes and
		// leaves 3.
		if (count + len > buffer.length) {
			int writeLength = Math.min(buffer.length - count, len);
			System.arraycopy(b, off, buffer, count, writeLength);
			checksum.update(buffer, 0, buffer.length);

			count = len - writeLength;
			System.arraycopy(b, off + writeLength, buffer, 0, count);
		}
		else {
			System.arraycopy(b, off, buffer, count, len);
			count += len;
		}
	}

	@Override
	public long getValue() {
		flush();

		return checksum.getValue();
	}

	@Override
	public void reset() {
		count = 0;
		checksum.reset();
	}
}
