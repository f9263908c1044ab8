package com.jalvelio.datapack.channel;

public class InvalidChunkChecksumException extends Exception {
}
