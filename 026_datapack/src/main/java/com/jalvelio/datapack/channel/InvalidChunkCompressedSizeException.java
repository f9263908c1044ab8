package com.jalvelio.datapack.channel;

public class InvalidChunkCompressedSizeException extends Exception {
}
