/*
 * Closable stream input that yields a MetaResult and ScanEntry values, and either read may throw
 * IOException.
 */
package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

public interface ContainerInput extends StreamInput, Closeable {
    MetaResult readMeta() throws IOException;

    ScanEntry readEntry() throws IOException;
}
