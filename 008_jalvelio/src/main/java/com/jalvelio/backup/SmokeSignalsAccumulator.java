package com.jalvelio.backup;

public enum SmokeSignalsAccumulator {
    ;
}
