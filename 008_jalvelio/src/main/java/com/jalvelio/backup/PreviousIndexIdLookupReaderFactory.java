package com.jalvelio.backup;

public class PreviousIndexIdLookupReaderFactory {
}
