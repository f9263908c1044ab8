package com.jalvelio.restore.snapshot;

public class SnapshotPayloadInputFactory {
}
