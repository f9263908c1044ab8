package com.jalvelio.index;

/**
 * An entry that marks a place in a node's listing and carries only its path.
 */
public interface IndexMarkerEntry extends IndexEntry {
}
