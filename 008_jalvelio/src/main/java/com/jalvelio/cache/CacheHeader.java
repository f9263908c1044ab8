package com.jalvelio.cache;

public class CacheHeader {
}
