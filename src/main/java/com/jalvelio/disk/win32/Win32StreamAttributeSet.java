package com.jalvelio.disk.win32;

/**
 * The dwStreamAttributes word of a WIN32_STREAM_ID.
 */
class Win32StreamAttributeSet {
    private final int attributes;

    Win32StreamAttributeSet(int attributes) {
        this.attributes = attributes;
    }

    int getAttributes() {
        return attributes;
    }
}
