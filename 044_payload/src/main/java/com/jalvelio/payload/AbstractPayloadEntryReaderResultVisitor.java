package com.jalvelio.payload;

public class AbstractPayloadEntryReaderResultVisitor {
}
