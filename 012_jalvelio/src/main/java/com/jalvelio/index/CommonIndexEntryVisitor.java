package com.jalvelio.index;

public interface CommonIndexEntryVisitor {
}
