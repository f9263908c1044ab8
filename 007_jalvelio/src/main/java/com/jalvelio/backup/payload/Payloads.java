/*
 * Reads a backup's payload files. It lists the ".pc" files in the backup directory, estimates from
 * their headers whether the backup is incremental, collects the container ids that a payload's
 * entries reference, and decides from a thumbprint's hash type whether the data is self-contained.
 * Each method opens and closes its own directory stream, channel or reader.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.layout.LayoutInfo;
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

    public Payloads(FileService fileService) {this.fileService = fileService;}

    public ImmutableList<Path> getPayloadPaths(LayoutInfo layoutInfo, StringResource strRes) {
        ImmutableList.Builder<Path> result = new ImmutableList.Builder<>();
        // Directory errors are logged and not thrown, so callers get the paths found before the
        // error, or an empty list.
        try {
            Path backupPath = layoutInfo.getBackupPath();

            try (DirectoryStream<Path> stream = fileService
                    .newDirectoryStream(backupPath, entry -> entry.toString().endsWith(".pc"))) {
                for (Path p : stream) {
                    result.add(p);
                }
            }
        } catch (IOException e) {
            LOGGER.error(strRes.getString("error.searching.for.pc.files"), e);
        }
        return result.build();
    }

    public BackupMode getEstimatedBackupMode(LayoutInfo layoutInfo, StringResource strRes) throws IOException {
        List<Path> paths = getPayloadPaths(layoutInfo, strRes);

        // The first payload whose header is PARTIAL makes the estimate incremental. With no
        // payload files, or none partial, it is full. Errors from opening or parsing a header
        // propagate as IOException.
        for (Path path : paths) {
            try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ);
                 SeekableByteChannelSnapshotDataInput dataInput
                         = new SeekableByteChannelSnapshotDataInput(channel)) {
                PayloadHeader header = PayloadHeader.parse(dataInput);
                if (header.getPayloadType() == PayloadType.PARTIAL) {
                    return BackupMode.INCREMENTAL;
                }
            }
        }
        return BackupMode.FULL;
    }

    public Collection<Short> getPayloadReferencedContainerIds(PayloadReaderProvider payloadReaderProvider)
            throws IOException {
        Set<Short> referencedContainerIds = new HashSet<>();

        // Entries are read until END_OF_ENTRIES. Entry types other than REFERENCE are skipped, and
        // the set collapses container ids that repeat.
        try (PayloadReader payloadReader = payloadReaderProvider.from(0, 0L, 0L)) {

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
        return switch (type) {
            // None and embedded hashes count as self-contained; compound, MD5 and SHA256 return
            // false, and any other type throws IllegalStateException.
            case NONE, EMBEDDED -> true;
            case COMPOUND, MD5, SHA256 -> false;
            default -> throw new IllegalStateException("unknown thumbprint hash type: " + type);
        };
    }
}
