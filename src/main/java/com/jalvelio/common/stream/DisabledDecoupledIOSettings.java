/*
 * A single shared settings object under which DecoupledStreamProvider hands back the input stream
 * unwrapped, since both decoupling and buffering are off.
 */
package com.jalvelio.common.stream;

/**
 * Settings with decoupled streams switched off.
 */
public final class DisabledDecoupledIOSettings implements DecoupledIOSettings {

    public static final DisabledDecoupledIOSettings INSTANCE = new DisabledDecoupledIOSettings();

    private DisabledDecoupledIOSettings() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public long getSizeThreshold() {
        // The largest long, so only a size of exactly Long.MAX_VALUE could reach the threshold.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean useBuffer() {
        return false;
    }
}
