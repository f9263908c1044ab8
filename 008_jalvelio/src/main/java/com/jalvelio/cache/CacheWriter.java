package com.jalvelio.cache;

public class CacheWriter {
}
