/*
 * Decodes one little-endian directory listing record: times from offset 8, end of file at 40,
 * attributes at 56, name length in bytes at 60 and a UTF-16 name from 64. getBasicInfo copies the
 * times and attributes into the 40-byte basic layout.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileDirectoryInfoData implements DirectoryInfo {

	/**
	 * Scratch buffer reused by every getFileName call.
	 */
	private final char[] chars = new char[Win32Constants.MAX_PATH];
	private final ByteBuffer data;

	FileDirectoryInfoData(byte[] data) {
		this.data = ByteBuffer.wrap(data);
		this.data.order(ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public long getLastWriteTime() {
		data.position(24);
		return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	@Override
	public long getChangeTime() {
		data.position(32);
		return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
	}

	@Override
	public long getEndOfFile() {
		data.position(40);
		return data.getLong();
	}

	@Override
	public int getFileAttributes() {
		data.position(56);
		return data.getInt();
	}

	@Override
	public String getFileName() {

		data.position(60);
		// The stored length counts bytes, so it is halved to UTF-16 chars, e.g. 10 bytes gives 5;
		// the loop also stops early at a NUL char.
		int fileNameLength = data.getInt() / 2;
		data.position(8 + 24 + 8+4 + 4 + 4 + 4 + 2 + 2 + 4);

		int i = 0;
		while (i < fileNameLength) {
			char ch = data.getChar();
			if (ch == 0)
				break;
			chars[i++] = ch;
		}
		return new String(chars, 0, i);
	}

	@Override
	public ExtraData getBasicInfo() {
		// Bytes 8 to 39 shift down by 8, so last write at 24 lands at 16 and change time at 32
		// lands at 24, as BasicFileAttributeData expects.
		byte[] basic = new byte[40];

		int off = 8;
		int len = 32;
		data.position(off);
		data.get(basic, 0, len);

		off = 56;
		len = 4;
		data.position(off);
		// The attributes at 56 go to 56 - 24 = 32, the attribute slot of the basic layout.
		data.get(basic, off - 24, len);

		return ExtraData.of(basic);
	}
}
