/*
 * Entry output for an item that creates a writer, taking a replace flag, and can delete itself.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface ItemOutput extends EntryOutput {
    ItemWriter createWriter(boolean replace) throws IOException;

    /**
     * Delete the output
     */
    void delete() throws IOException;
}
