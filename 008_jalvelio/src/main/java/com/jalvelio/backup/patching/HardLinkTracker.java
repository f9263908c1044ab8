package com.jalvelio.backup.patching;

public enum HardLinkTracker {
    ;
}
