package com.jalvelio.backup;

public enum MissingEntry {
    ;
}
