package com.jalvelio.datapack.compression;

public class Lz4ChunkCompression {
}
