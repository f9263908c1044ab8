package com.jalvelio.restore;

public interface RestoreItemTracker {
}
