package com.jalvelio.backup.payload;

public interface MissingEntryTracker {
}
