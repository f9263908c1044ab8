package com.jalvelio.cache;

public class CacheEntryWriter {
}
