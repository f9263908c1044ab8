/*
 * Decodes one little-endian directory record that carries a file id. Times, end of file,
 * attributes and name length sit at the same offsets as in FileDirectoryInfoData, with a 64-bit
 * file id at 72 and the UTF-16 name from 80. getBasicInfo builds the same 40-byte basic layout.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileIdFullDirInfoData implements DirectoryInfo {

	/**
	 * Scratch buffer reused by every getFileName call.
	 */
	private final char[] chars = new char[Win32Constants.MAX_PATH];

	private final ByteBuffer data;

	FileIdFullDirInfoData(byte[] data) {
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

	public long getFileId() {
		// Read as one little-endian long, unlike ByHandleFileInformation, which joins two ints
		// high half first.
		data.position(72);
		return data.getLong();
	}

  @Override
	public String getFileName() {

		data.position(60);
		// The byte length is halved to UTF-16 chars, e.g. 12 bytes gives 6; the name starts at 80,
		// after the file id, and a NUL ends it early.
		int fileNameLength = data.getInt()/2;
		data.position(80);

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
    byte[] basic = new byte[40];

    // Bytes 8 to 39 shift down by 8 into basic-layout order, then the attributes move from 56 to
    // 32.
    int off = 8;
    int len = 32;
    data.position(off);
    data.get(basic, 0, len);

    off = 56;
    len = 4;
    data.position(off);
    data.get(basic, off - 24, len);

    return ExtraData.of(basic);
  }
}
