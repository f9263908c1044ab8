package com.jalvelio.lz4;

public class Lz4Compression {
}
