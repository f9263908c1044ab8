package com.jalvelio.scan;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Output for items, nodes or links.
 */
public interface EntryOutput {

    /**
     * The actual IO path this output writes to.
     */
    Path getOutputPath();

    void writeExtra() throws IOException;
}
