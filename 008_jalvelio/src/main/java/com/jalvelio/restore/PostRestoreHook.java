package com.jalvelio.restore;

public enum PostRestoreHook {
    ;
}
