package com.jalvelio.index;

public class AbstractIndexEntryVisitor {
}
