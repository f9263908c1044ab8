package com.jalvelio.payload;

public enum EndOfEntriesResult {
    ;
}
