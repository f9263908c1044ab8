package com.jalvelio.datapack.channel;

public class InvalidChunkStreamKeyListCountException extends Exception {
}
