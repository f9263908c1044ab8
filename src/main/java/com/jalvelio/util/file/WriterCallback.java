package com.jalvelio.util.file;

import java.io.Writer;

/**
 * Writes a file's content as text, for {@link FileTemplate}.
 */
public interface WriterCallback {
    void write(Writer writer) throws Exception;
}
