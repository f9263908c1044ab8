package com.jalvelio.util.os.windows.api.types;

import com.sun.jna.FromNativeContext;
import com.sun.jna.NativeMapped;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.WinNT;

/**
 * The status a COM call returns; negative values are failures.
 */
public class HResult implements NativeMapped {
    private final int value;

    /** For JNA, which makes results through {@link #fromNative}. */
    public HResult() {
        this(0);
    }

    public HResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean succeeded() {
        return value >= 0;
    }

    /**
     * @throws com.sun.jna.platform.win32.COM.COMException when the status is a failure
     */
    public HResult verify() {
        COMUtils.checkRC(new WinNT.HRESULT(value));
        return this;
    }

    @Override
    public Object fromNative(Object nativeValue, FromNativeContext context) {
        return new HResult(nativeValue != null ? (Integer) nativeValue : 0);
    }

    @Override
    public Object toNative() {
        return value;
    }

    @Override
    public Class<?> nativeType() {
        return Integer.class;
    }

    @Override
    public String toString() {
        return String.format("0x%08X", value);
    }
}
