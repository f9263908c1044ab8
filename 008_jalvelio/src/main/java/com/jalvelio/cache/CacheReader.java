package com.jalvelio.cache;

public class CacheReader {
}
