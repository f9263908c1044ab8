package com.jalvelio.payload;

public enum PayloadType {
    ;
}
