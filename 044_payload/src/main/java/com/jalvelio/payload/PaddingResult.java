package com.jalvelio.payload;

public enum PaddingResult {
    ;
}
