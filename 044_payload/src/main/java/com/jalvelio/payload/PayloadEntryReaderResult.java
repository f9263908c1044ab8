package com.jalvelio.payload;

public class PayloadEntryReaderResult {
}
