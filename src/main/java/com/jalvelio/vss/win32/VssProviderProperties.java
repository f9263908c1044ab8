/*
 * Reads one native VSS_PROVIDER_PROP through its address. The getters call native accessors on the
 * handle. close frees the structure once and zeroes the handle, so a second close does nothing.
 */
package com.jalvelio.vss.win32;

import java.util.UUID;

/**
 * Wraps a native VSS_PROVIDER_PROP as the enumerator returns it; close frees it.
 */
class VssProviderProperties implements AutoCloseable {

    private long handle;

    VssProviderProperties(final long handle) {
        this.handle = handle;
    }

    public UUID getProviderId() {
        // The provider id arrives as 16 bytes, which VssUtils converts to a UUID.
        byte[] bytes = new byte[16];
        GetProviderId(this.handle, bytes);
        return VssUtils.toUUID(bytes);
    }

    /** The VSS_PROVIDER_TYPE value. */
    public int getProviderType() {
        return GetProviderType(this.handle);
    }

    public String getProviderName() {
        // The name is read in two steps: the native length sizes the buffer, then the characters
        // fill it. The whole buffer becomes the String, so any terminator counted in that length
        // would end up inside the name.
        char[] chars = new char[GetProviderNameLength(this.handle)];
        GetProviderName(this.handle, chars);
        return new String(chars);
    }

    public String getProviderVersion() {
        char[] chars = new char[GetProviderVersionLength(this.handle)];
        GetProviderVersion(this.handle, chars);
        return new String(chars);
    }

    @Override
    public void close() {
        if (this.handle != 0) {
            try {
                VssFreeProviderProperties(this.handle);
            } finally {
                // The handle is zeroed in finally, so a free that throws is not attempted again by
                // a later close.
                this.handle = 0;
            }
        }
    }

    private static native void GetProviderId(final long handle, final byte[] bytes);

    private static native int GetProviderType(final long handle);

    private static native int GetProviderNameLength(final long handle);

    private static native void GetProviderName(final long handle, final char[] buf);

    private static native int GetProviderVersionLength(final long handle);

    private static native void GetProviderVersion(final long handle, final char[] buf);

    private static native void VssFreeProviderProperties(final long handle);
}
