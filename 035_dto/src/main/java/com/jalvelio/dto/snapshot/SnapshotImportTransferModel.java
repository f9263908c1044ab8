package com.jalvelio.dto.snapshot;

public class SnapshotImportTransferModel {
}
