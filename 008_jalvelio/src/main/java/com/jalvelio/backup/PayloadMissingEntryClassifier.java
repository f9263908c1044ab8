package com.jalvelio.backup;

public enum PayloadMissingEntryClassifier {
    ;
}
