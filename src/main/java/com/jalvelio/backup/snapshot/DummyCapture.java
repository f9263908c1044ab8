package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.Capturer;

/**
 * The capturer of snapshot payloads, which write every item straight to its container and so
 * never keep anything aside.
 */
enum DummyCapture implements Capturer {
    INSTANCE;

    @Override
    public void enableCapture() {
    }

    @Override
    public void disableCapture() {
    }

    @Override
    public boolean isCapturing() {
        return false;
    }

    @Override
    public void mark() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
    }

    @Override
    public void commit() {
    }
}
