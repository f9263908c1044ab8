package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.Optional;

/**
 * Reads one kind of metadata of a file; empty when the file system does not support it.
 */
public interface UnixItemMetaReader {
    Optional<ExtraItem> read(ScanItem item) throws IOException;

    /**
     * The message logged when read fails for the item.
     */
    String createErrorMessage(ScanItem item, StringResource strRes);
}
