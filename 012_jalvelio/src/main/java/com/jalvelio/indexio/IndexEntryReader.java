package com.jalvelio.indexio;

public interface IndexEntryReader {
}
