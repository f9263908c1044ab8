package com.jalvelio.indexio;

public enum ExtraDataKeyFilter {
    ;
}
