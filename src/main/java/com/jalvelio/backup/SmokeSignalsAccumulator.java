package com.jalvelio.backup;

/**
 * Gathers what a mount point's payload upload reports in its periodic smoke signals to the
 * storage platform.
 */
public interface SmokeSignalsAccumulator {
    /** For outputs that send no smoke signals. */
    SmokeSignalsAccumulator DISABLED = new SmokeSignalsAccumulator() {
    };
}
