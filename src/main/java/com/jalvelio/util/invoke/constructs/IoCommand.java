package com.jalvelio.util.invoke.constructs;

import java.io.IOException;

/**
 * A command that may fail with an I/O error.
 */
public interface IoCommand {
    void execute() throws IOException;
}
