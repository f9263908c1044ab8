package com.jalvelio.common.dump;

/**
 * Visits dumped files and folders.
 */
public interface DumpEntryVisitor {

    void visit(DumpItem item);

    void visit(DumpNode node);
}
