package com.jalvelio.disk.win32;

import com.google.common.collect.AbstractIterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * FILE_LINKS_INFORMATION: bytes needed (0), entries returned (4), then the chain of
 * FILE_LINK_ENTRY_INFORMATION records from offset 8, one per hard link of the file.
 */
class FileLinksInformation implements Iterable<FileLinksInformation.Entry> {
    private final ByteBuffer buffer;

    FileLinksInformation(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The buffer size the whole answer needs; meaningful after a BUFFER_OVERFLOW status too.
     */
    public int getBytesNeeded() {
        return buffer.getInt(0);
    }

    public int getEntriesReturned() {
        return buffer.getInt(4);
    }

    @Override
    public Iterator<Entry> iterator() {
        return new AbstractIterator<Entry>() {
            private int offset = 8;
            private int remaining = getEntriesReturned();

            @Override
            protected Entry computeNext() {
                if (remaining-- <= 0 || offset < 0) {
                    return endOfData();
                }
                Entry entry = new Entry(offset);
                int next = buffer.getInt(offset);
                offset = next == 0 ? -1 : offset + next;
                return entry;
            }
        };
    }

    /**
     * One link: the id of the folder holding it (+8) and its name (length in characters at +16,
     * UTF-16 name from +20).
     */
    class Entry {
        private final int offset;

        private Entry(int offset) {
            this.offset = offset;
        }

        public long getParentFileId() {
            return buffer.getLong(offset + 8);
        }

        public String getFileName() {
            return new String(buffer.array(), offset + 20, buffer.getInt(offset + 16) * 2, StandardCharsets.UTF_16LE);
        }
    }
}
