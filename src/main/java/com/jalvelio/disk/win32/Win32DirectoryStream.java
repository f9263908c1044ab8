/*
 * Lists one directory as a sequence of scan entries by reading batches of raw directory records
 * through NtQueryDirectoryFile on a handle that is already open. A little-endian buffer holds the
 * current batch. getDirectoryInfo slices one record at a time out of it and refills it through
 * accept when it runs dry, and getNext turns each record into a file, directory or link entry.
 * hasNext fetches one entry ahead into next and next hands it out. canFindMore turns false once
 * the listing reports no more files or fails.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.errors.win32.Win32IOException;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.Optional;

class Win32DirectoryStream {

    private final String physicalPath;

    private final ResolveTreePathFunction resolveLogicalPathFunction;

    private final ByteBuffer buffer;

    private final BackupOperatorParserFactory parserFactory;

    /**
     * Every query uses this handle; this class never closes it.
     */
    private final long handle;

    private ScanEntry next = null;

    private boolean canFindMore = true;

    Win32DirectoryStream(String physicalPath, ResolveTreePathFunction resolveLogicalPathFunction, long handle, int bufferSize,
                         BackupOperatorParserFactory parserFactory) {
        this.physicalPath = physicalPath;
        this.resolveLogicalPathFunction = resolveLogicalPathFunction;
        this.handle = handle;
        buffer = ByteBuffer.allocate(bufferSize);
        this.parserFactory = parserFactory;

        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Flipping the fresh buffer leaves its limit at 0, so the first getDirectoryInfo sees no
        // remaining bytes and triggers a query.
        buffer.flip();
    }

    private void refillBuffer() throws Win32IOException {
        // Moves any unread bytes to the front, so the query fills only the space after them.
        if ((buffer.position() != 0) && (buffer.remaining() > 0)) {
            byte[] leftover = new byte[buffer.remaining()];

            buffer.get(leftover);
            buffer.clear();
            buffer.put(leftover);
        }

        final byte[] tempData = new byte[buffer.remaining()];

        // Even when the query reports no more files, the array is copied in; getDirectoryInfo then
        // sees canFindMore false and returns null without reading it.
        canFindMore = accept(tempData);
        buffer.put(tempData);
        buffer.flip();
    }

    private DirectoryInfo getDirectoryInfo() throws Win32IOException {
        if (!buffer.hasRemaining()) {
            buffer.clear();
            refillBuffer();

            if (!canFindMore) { return null; }
        }

        // Each record starts with its NextEntryOffset, so it is read and the position stepped back
        // 4 bytes to keep the record whole. An offset of 96 copies 96 bytes and leaves the
        // position at the next record; 0 marks the batch's last record, which takes the rest of
        // the buffer.
        int nextEntryOffset = buffer.getInt();

        buffer.position(buffer.position() - 4);

        int dataLen = (nextEntryOffset == 0) ? buffer.remaining() : nextEntryOffset;
        byte data[] = new byte[dataLen];

        buffer.get(data);
        return new FileDirectoryInfoData(data);
    }

    private ScanEntry getNext() throws IOException {
        DirectoryInfo dataInfo = getDirectoryInfo();

        if (dataInfo == null) { return null; }

        String fileName = dataInfo.getFileName();
        TreePath logicalPath = resolveLogicalPathFunction.resolve(dataInfo.getFileName());
        // A separator is added only when missing: C:\data plus a.txt gives C:\data\a.txt, while
        // C:\ plus a.txt gives C:\a.txt.
        String safePhysicalPath = physicalPath.endsWith(File.separator)
            ? physicalPath.concat(dataInfo.getFileName())
            : physicalPath.concat(File.separatorChar + dataInfo.getFileName());
        FileAttributeSet fileAttributeSet = new FileAttributeSet(dataInfo.getFileAttributes());

        if (fileAttributeSet.isDirectory()) {
            // The . and .. entries are skipped by recursing to the next record.
            if (".".equals(fileName))
                return getNext();
            else if ("..".equals(fileName))
                return getNext();
            else if (fileAttributeSet.isReparsePoint()) {
                // A reparse-point directory is opened only to read its tag. The parser closes when
                // the block ends, and a tag that is not a link falls through to a plain directory
                // node.
                try (BackupOperatorParser parser = parserFactory.create(logicalPath, safePhysicalPath, Optional.of(fileAttributeSet))) {
                    FileAttributeTagInformation attributeTagInfo = parser.readFileAttributeTagInfo();
                    ReparseTag reparseTag = new ReparseTag(attributeTagInfo.getReparseTag());

                    if (reparseTag.isLink()) {
                        return new ScanNodeLink(logicalPath, safePhysicalPath, dataInfo.getChangeTime(), dataInfo.getLastWriteTime(),
                                                createExtraMap(dataInfo));
                    }
                }
            }

            return new ScanNode(logicalPath, safePhysicalPath, dataInfo.getChangeTime(), dataInfo.getLastWriteTime(), ExtraMap.empty());
        }

        // Files carry their end-of-file size and the basic-info extra that Win32InputFactory
        // requires.
        return new ScanItem(logicalPath, safePhysicalPath, dataInfo.getChangeTime(), dataInfo.getLastWriteTime(), dataInfo.getEndOfFile(),
                               createExtraMap(dataInfo));
    }

    private ExtraMap createExtraMap(DirectoryInfo dataInfo) {
        ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();

        builder.put("WIN32_FILE_BASIC_INFO", dataInfo.getBasicInfo());

        return ExtraMap.of(builder.build());
    }

    /**
     * Returns true on success and false on STATUS_NO_MORE_FILES. Any other status ends the listing
     * and throws with the code in hex.
     */
    private boolean accept(byte[] data) throws Win32IOException {
        int errorCode = Win32NtDll.queryDirectoryFile(handle, NtFileInformationClass.FileDirectoryInformation.getValue(), data);

        if (errorCode == 0)
            return true;
        else if (errorCode == 0x80000006) // STATUS_NO_MORE_FILES
            return false;
        else {
            // The failed query is not repeated: the next hasNext reports the end of the listing.
            canFindMore = false;
            throw new Win32IOException("Could not fulfill 'NtQueryDirectoryFile' request: (0x" + Integer.toHexString(errorCode) + ")", physicalPath);
        }
    }

    public boolean hasNext() throws IOException {
        // Fetches at most one entry ahead, and the result reflects canFindMore, not whether an
        // entry is cached.
        if ((next == null) && canFindMore) {
            next = getNext();
        }

        return canFindMore;
    }

    public ScanEntry next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        ScanEntry next = this.next;
        // Clearing the cached entry makes the next hasNext call fetch a new one.
        this.next = null;
        return next;
    }
}
