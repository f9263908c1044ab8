package com.jalvelio.backup.snapshot;

public enum GlobalContainerFactory {
    ;
}
