package com.jalvelio.datapack.compression;

public class ChunkCompression {
}
