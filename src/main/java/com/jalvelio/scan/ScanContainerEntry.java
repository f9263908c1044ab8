package com.jalvelio.scan;

/**
 * An entry that has a listing of its own (a node or a node link), so a tree walk can descend into it.
 */
public interface ScanContainerEntry extends ScanEntry {
    String getPhysicalPath();
}
