package com.talrotro.linux.system;

/**
 * One extended attribute: its name and value, both as raw bytes.
 */
public final class XAttr {
    private final byte[] key;
    private final byte[] value;

    public XAttr(byte[] key, byte[] value) {
        this.key = key.clone();
        this.value = value.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }

    public byte[] getValue() {
        return value.clone();
    }
}
