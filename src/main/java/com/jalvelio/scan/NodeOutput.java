/*
 * Entry output for a node, created through create with a replace flag.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface NodeOutput extends EntryOutput {

    /**
     * Create the node.
     */
    void create(boolean replace) throws IOException;
}
