package com.jalvelio.backup.estimation;

public class EstimationScanEntryPreIndexWriterVisitor {
}
