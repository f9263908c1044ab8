/*
 * Inspects the payload container files (.pc) that sit in the same directory as a backup's layout
 * file. It lists those files, reads their headers to estimate whether the backup is full or
 * incremental, collects the container ids a payload references, and tells whether a thumbprint's
 * hash type counts as self-contained. Only the last of these is static; the rest go through the
 * injected FileService or the standard file API.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.payload.ReferenceResult;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Payloads {
    private static final Logger LOGGER = LoggerFactory.getLogger(Payloads.class);

    private final FileService fileService;

    public Payloads(FileService fileService) {
        this.fileService = fileService;
    }

    /**
     * Listing errors are logged and swallowed, returning whatever was collected before the
     * failure, possibly an empty list; the filter matches on the whole path string ending in .pc.
     */
    public ImmutableList<Path> getPayloadPaths(LayoutInfo layoutInfo, StringResource strRes) {
        ImmutableList.Builder<Path> result = new ImmutableList.Builder<>();
        try {
            Path backupPath = layoutInfo.getLayoutPath().getParent();
            // A layout path with no parent gives no directory to search, so it is turned into an
            // explicit exception.
            if (backupPath == null) throw new PossibleNullPointerDereferenceException("backupPath");

            try (DirectoryStream<Path> dirStream = fileService.newDirectoryStream(backupPath,
                entry -> entry.toString().endsWith(".pc"))) {
                for (Path p : dirStream) result.add(p);
            }
        } catch (IOException e) {
            LOGGER.error(strRes.getString("error.searching.for.pc.files"), e);
        }
        return result.build();
    }

    // Any partial payload means the backup is incremental.
    public BackupMode getEstimatedBackupMode(LayoutInfo layoutInfo, StringResource strRes) throws IOException {
        // Headers are read in listing order and the scan stops at the first PARTIAL one; no .pc
        // files, or a listing error swallowed by getPayloadPaths, yields FULL, while a failure
        // opening a file propagates.
        List<Path> paths = getPayloadPaths(layoutInfo, strRes);
        for (Path path : paths) {
            // Both the channel and the data input wrapper are closed after each header, on return
            // and on exception.
            try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
                try (SeekableByteChannelSnapshotDataInput dataInput =
                         new SeekableByteChannelSnapshotDataInput(channel)) {
                    PayloadHeader header = PayloadHeader.parse(dataInput);
                    if (header.getPayloadType() == PayloadType.PARTIAL) {
                        return BackupMode.INCREMENTAL;
                    }
                }
            }
        }
        return BackupMode.FULL;
    }

    public Collection<Short> getPayloadReferencedContainerIds(PayloadReaderProvider payloadReaderProvider)
        throws IOException {
        // A set, so a container referenced many times is reported once.
        Set<Short> referencedContainerIds = new HashSet<>();
        PayloadReader payloadReader = payloadReaderProvider.from(0, 0);
        try (PayloadReader ignored = payloadReader) {
            // Reads until END_OF_ENTRIES; entries of any other type are read and skipped without
            // affecting the result.
            while (true) {
                PayloadEntryReaderResult result = payloadReader.readEntry();
                switch (result.getType()) {
                    case REFERENCE:
                        ReferenceResult referenceResult = (ReferenceResult) result;
                        referencedContainerIds.add(referenceResult.getContainerId());
                        break;
                    case END_OF_ENTRIES:
                        return referencedContainerIds;
                }
            }
        }
    }

    public static boolean isDataSelfContained(Thumbprint thumbprint) {
        HashType type = thumbprint.getHash().getType();
        // NONE and EMBEDDED count as self-contained while MD5, SHA256 and COMPOUND do not; any
        // other enum constant throws, so a new hash type must be classified here.
        switch (type) {
            case NONE:
            case EMBEDDED: return true;
            case MD5:
            case SHA256:
            case COMPOUND: return false;
            default: throw new IllegalStateException("unknown thumbprint hash type: " + type);
        }
    }
}
