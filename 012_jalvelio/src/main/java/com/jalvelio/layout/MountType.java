package com.jalvelio.layout;

public enum MountType {
    ;
}
