package com.jalvelio.disk.unix;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.util.Optional;

/**
 * Reads one kind of metadata of a directory; empty when the file system does not support it.
 */
public interface UnixContainerMetaReader {
    Optional<ExtraItem> read(String path) throws IOException;

    /**
     * The message logged when read fails for the path.
     */
    String createErrorMessage(String path, StringResource strRes);
}
