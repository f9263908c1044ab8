package com.jalvelio.index;

public interface IntegerIndexEntryVisitor {
}
