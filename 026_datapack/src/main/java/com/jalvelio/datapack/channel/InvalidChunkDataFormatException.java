package com.jalvelio.datapack.channel;

public class InvalidChunkDataFormatException extends Exception {
}
