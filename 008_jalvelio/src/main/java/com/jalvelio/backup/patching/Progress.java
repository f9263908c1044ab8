package com.jalvelio.backup.patching;

public interface Progress {
}
