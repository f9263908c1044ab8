package com.jalvelio.backup;

public enum PayloadTypeId {
    ;
}
