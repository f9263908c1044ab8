/*
 * Decodes big-endian primitives and UUIDs from a subclass-supplied readInt8 and readFully. Every
 * multi-byte value is first copied into one shared 8-byte buffer and then assembled with shifts.
 */
package com.jalvelio.snapshot;

import java.io.IOException;
import java.util.UUID;

public abstract class AbstractSnapshotDataInput implements SnapshotDataInput {

	/**
	 * Every multi-byte read reuses this buffer, so one instance serves one reader at a time.
	 */
	private final byte primitiveBuffer[] = new byte[8];

	protected abstract void readFully(byte[] data, int length) throws IOException;

	@Override
	public abstract byte readInt8() throws IOException;

	@Override
	public boolean readBoolean() throws IOException {
		// Only the byte 0x01 is true; 0x00, 0x02 and every other value read as false.
		return readInt8() == 0x01;
	}

	@Override
	public short readInt16() throws IOException {
		readFully(primitiveBuffer, 2);
		// Masking each byte stops sign extension: bytes 0xFF 0xFE give 65534, which the cast turns
		// into -2.
		return (short) (((primitiveBuffer[0] & 0xFF) << 8) + ((primitiveBuffer[1] & 0xFF) << 0));
	}

	@Override
	public int readInt32() throws IOException {
		readFully(primitiveBuffer, 4);
		return ((primitiveBuffer[0] & 0xFF) << 24) + ((primitiveBuffer[1] & 0xFF) << 16)
				+ ((primitiveBuffer[2] & 0xFF) << 8) + ((primitiveBuffer[3] & 0xFF) << 0);
	}

	@Override
	public long readInt64() throws IOException {
		readFully(primitiveBuffer, 8);
		return ((long) primitiveBuffer[0] << 56) + ((long) (primitiveBuffer[1] & 0xFF) << 48)
				+ ((long) (primitiveBuffer[2] & 0xFF) << 40) + ((long) (primitiveBuffer[3] & 0xFF) << 32)
				+ ((long) (primitiveBuffer[4] & 0xFF) << 24) + ((primitiveBuffer[5] & 0xFF) << 16)
				+ ((primitiveBuffer[6] & 0xFF) << 8) + ((primitiveBuffer[7] & 0xFF) << 0);
	}

	@Override
	public UUID readUuid() throws IOException {
		long mostSigBits = readInt64();
		long leastSigBits = readInt64();
		return new UUID(mostSigBits, leastSigBits);
	}

	@Override
	public void readData(byte[] data) throws IOException {
		readFully(data, data.length);
	}

	@Override
	public void readData(byte[] data, int length) throws IOException {
		readFully(data, length);
	}
}
