/*
 * Presents a directory opened for Win32 backup reading as a container whose metadata and children
 * can both be read. The inherited loop supplies the metadata streams, and any data stream on the
 * directory is dropped with a warning. readMeta adds the handle's basic file information on top of
 * the parent's result. readEntry hands out child entries one at a time from a directory stream
 * over the same handle and returns null when they run out.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupOperatorContainerInput extends BackupOperatorMetaInput implements ContainerInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOperatorContainerInput.class);

    private static final int DIRECTORY_BUFFER_SIZE = 65_536;

    private final Win32DirectoryStream directoryEntries;

    BackupOperatorContainerInput(StringResource strRes, TreePath path, BackupOperatorParser parser, BackupOperatorParserFactory parserFactory) {
        // The skip callback logs a warning for each data stream found on a directory node, because
        // only metadata is kept for containers.
        super(strRes, path, parser, new BackupOperatorItemDataStreamSkipped() {
            @Override
            void dataStreamSkipped() {
                LOGGER.warn(strRes.getString("unsupported.data.stream.on.node.entry.skipping"));
            }
        });

        final SafeFileHandle handle = parser.getHandle();
        // Children are listed through the parser's own handle, their tree paths are resolved under
        // this node's path, and parserFactory is passed on so each child can get its own parser.
        this.directoryEntries = new Win32DirectoryStream(
                handle.getFileName(),
                new ResolveChildTreePathFunction(path),
                handle.getHandle(),
                DIRECTORY_BUFFER_SIZE,
                parserFactory);
    }

    @Override
    public MetaResult readMeta() throws IOException {
        // results from parent
        MetaResult metaResult = super.readMeta();

        // extra data from this class
        ExtraMap updatedMeta = metaResult.getExtraMap().put("WIN32_FILE_BASIC_INFO", readFileBasicInfo().toExtraData());
        // The failure and suppressed-failure counts from the stream loop are carried over
        // unchanged, and only the extra map gains the basic-info entry.
        return new MetaResult(updatedMeta, metaResult.getFailureCount(), metaResult.getSuppressedFailureCount());
    }

    public ScanEntry readEntry() throws IOException {
        if (!directoryEntries.hasNext()) {
            return null;
        }

        return directoryEntries.next();
    }
}
