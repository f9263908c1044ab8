/*
 * Wraps a little-endian record of four Windows file times (creation, last access, last write,
 * change) at offsets 0, 8, 16 and 24 and an attribute int at 32, converting each time to Java time
 * as it is read. Builder writes the same layout from Java times, so records from build() or
 * toExtraData() decode with these getters. Each getter seeks to its absolute offset before
 * reading, so calls may come in any order.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
Basic attribute data: four file times followed by the attribute flags
*/
public class BasicFileAttributeData {
    /**
     * Attribute bit masks for the int at offset 32; several may be set at once and combine with
     * bitwise OR.
     */
    static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
    static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
    static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;
    static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
    static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;
    static final int FILE_ATTRIBUTE_DEVICE = 0x00000040;
    static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
    static final int FILE_ATTRIBUTE_TEMPORARY = 0x00000100;
    static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200;
    static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400;
    static final int FILE_ATTRIBUTE_COMPRESSED = 0x00000800;
    static final int FILE_ATTRIBUTE_OFFLINE = 0x00001000;
    static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;
    static final int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000;
    static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x00008000;
    static final int FILE_ATTRIBUTE_VIRTUAL = 0x00010000;
    static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x00020000;

    protected final ByteBuffer data;

    /**
     * ByteBuffer.wrap shares the given array rather than copying it; getFileAttributes needs at
     * least 36 bytes.
     */
    public BasicFileAttributeData(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);    // windows API always uses LE
    }

    public long getCreationTime() {
        data.position(0);
        return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
    }

    public long getLastAccessTime() {
        data.position(8);
        return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
    }

    public long getLastWriteTime() {
        data.position(16);
        return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
    }

    public long getChangeTime() {
        data.position(24);
        return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
    }

    public int getFileAttributes() {
        data.position(32);
        return data.getInt();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field defaults to zero, and an unset time is still passed through
     * javaTimeToWindowsFileTime when the bytes are written.
     */
    public static class Builder {
        private long creationTime;
        private long lastAccessTime;
        private long lastWriteTime;
        private long changeTime;
        private int attributes;

        private Builder() {
        }

        public Builder creationTime(long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        public Builder lastAccessTime(long lastAccessTime) {
            this.lastAccessTime = lastAccessTime;
            return this;
        }

        public Builder lastWriteTime(long lastWriteTime) {
            this.lastWriteTime = lastWriteTime;
            return this;
        }

        public Builder changeTime(long changeTime) {
            this.changeTime = changeTime;
            return this;
        }

        public Builder attributes(int attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Four longs and one int fill 36 bytes of a 40-byte array; the last 4 stay zero, matching
         * the 40-byte size FileBasicInformation and the getBasicInfo methods use.
         */
        byte[] toBytes() {
            byte[] bytes = new byte[40];
            ByteBuffer data = ByteBuffer.wrap(bytes);

            data.order(ByteOrder.LITTLE_ENDIAN);    // windows API always uses LE
            data.putLong(Win32FileUtils.javaTimeToWindowsFileTime(creationTime));
            data.putLong(Win32FileUtils.javaTimeToWindowsFileTime(lastAccessTime));
            data.putLong(Win32FileUtils.javaTimeToWindowsFileTime(lastWriteTime));
            data.putLong(Win32FileUtils.javaTimeToWindowsFileTime(changeTime));
            data.putInt(attributes);

            return bytes;
        }

      /**
       * The same bytes build() wraps, handed to ExtraData instead.
       */
      ExtraData toExtraData() {
        return ExtraData.of(toBytes());
      }

      public BasicFileAttributeData build() {
            // toBytes makes a new array on each call, so built instances share no buffer.
            return new BasicFileAttributeData(toBytes());
        }
    }
}
