package com.jalvelio.cache;

public class BufferedSeekableByteChannelCacheDataOutput {
}
