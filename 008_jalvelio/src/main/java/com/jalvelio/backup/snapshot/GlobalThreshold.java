package com.jalvelio.backup.snapshot;

public class GlobalThreshold {
}
