package com.jalvelio.util.file;

import java.io.ObjectOutputStream;

/**
 * Writes a file's content as serialized objects, for {@link FileTemplate}. An abstract class
 * rather than an interface, so that a lambda passed to FileTemplate is always a
 * {@link WriterCallback}.
 */
public abstract class ObjectOutputStreamCallback {
    public abstract void write(ObjectOutputStream os) throws Exception;
}
