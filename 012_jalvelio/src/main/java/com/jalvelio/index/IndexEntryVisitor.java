package com.jalvelio.index;

public interface IndexEntryVisitor {
}
