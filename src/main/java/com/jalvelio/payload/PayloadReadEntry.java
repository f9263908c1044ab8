package com.jalvelio.payload;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of payload records, read one after another.
 */
public interface PayloadReadEntry extends Closeable {
    PayloadEntryReaderResult readEntry() throws IOException;
}
