package com.jalvelio.layout;

public enum Os {
    ;
}
