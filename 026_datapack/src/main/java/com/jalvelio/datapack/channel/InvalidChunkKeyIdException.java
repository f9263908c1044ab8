package com.jalvelio.datapack.channel;

public class InvalidChunkKeyIdException extends Exception {
}
