package com.jalvelio.cache;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;

import java.nio.channels.SeekableByteChannel;

/**
 * The buffered output a cache is written to; truncating moves the write position back.
 */
public class BufferedSeekableByteChannelCacheDataOutput extends BufferedSeekableByteChannelDataOutput {
    public BufferedSeekableByteChannelCacheDataOutput(SeekableByteChannel channel) {
        super(channel);
    }
}
