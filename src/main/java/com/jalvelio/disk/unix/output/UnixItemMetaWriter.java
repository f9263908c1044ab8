package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Restores the item metadata stored under one extra data key.
 */
public interface UnixItemMetaWriter {
    /**
     * True for metadata that is restored only when extras are restored.
     */
    boolean isExtra();

    String getKey();

    void write(Path path, ExtraData data) throws IOException;
}
