package com.jalvelio.restore;

public interface RestoreRegistryItemTracker {
}
