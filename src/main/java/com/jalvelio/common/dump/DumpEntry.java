package com.jalvelio.common.dump;

/**
 * A file or folder that a dump wrote and that the backup takes in.
 */
public interface DumpEntry {

    void accept(DumpEntryVisitor visitor);
}
