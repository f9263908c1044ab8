package com.jalvelio.cache;

public class CacheEntryReader {
}
