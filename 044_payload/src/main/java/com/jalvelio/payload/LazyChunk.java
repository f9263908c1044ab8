package com.jalvelio.payload;

public interface LazyChunk {
}
