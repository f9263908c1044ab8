/*
 * Entry output for a link, created through create with a replace flag.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface LinkOutput extends EntryOutput {
    void create(boolean replace) throws IOException;
}
