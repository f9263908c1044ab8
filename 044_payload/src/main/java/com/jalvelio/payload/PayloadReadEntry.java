package com.jalvelio.payload;

import java.io.IOException;

/**
 * A source of payload records, read one after another.
 */
public interface PayloadReadEntry {
    PayloadEntryReaderResult readEntry() throws IOException;
}
