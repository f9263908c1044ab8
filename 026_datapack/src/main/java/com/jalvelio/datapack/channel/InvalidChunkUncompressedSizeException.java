package com.jalvelio.datapack.channel;

public class InvalidChunkUncompressedSizeException extends Exception {
}
