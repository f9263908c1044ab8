package com.jalvelio.datapack.channel;

public class ChunkIndex {
}
