package com.jalvelio.cache;

public class SeekableByteChannelCacheDataInput {
}
