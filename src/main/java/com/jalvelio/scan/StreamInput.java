/*
 * Supplies an optional item stream and metadata; either read may throw IOException.
 */
package com.jalvelio.scan;

import java.io.IOException;
import java.util.Optional;

public interface StreamInput {
    Optional<ItemStream> readStream() throws IOException;
    MetaResult readMeta() throws IOException;
}
