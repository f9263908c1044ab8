package com.jalvelio.vss.win32;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The vssapi.dll entry points the requester needs, reached through the a5native JNI library (loaded
 * by Win32VssApiService). Methods return the raw HRESULT; object handles come back through the
 * caller's holders.
 */
class VssApi {
    private final Win32Services win32;

    VssApi(Win32Services win32) {
        this.win32 = win32;
    }

    /**
     * CreateVssExamineWriterMetadata on a writer metadata document.
     *
     * @param handleOut set to the IVssExamineWriterMetadata handle on success
     */
    int createVssExamineWriterMetadata(String xml, AtomicLong handleOut) {
        long bstrXml = win32.stringToBstr(xml);
        try {
            long[] handle = new long[1];
            int hr = CreateVssExamineWriterMetadata(bstrXml, handle);
            handleOut.set(handle[0]);
            return hr;
        } finally {
            win32.releaseBstr(bstrXml);
        }
    }

    /**
     * CreateVssBackupComponents.
     *
     * @param handleOut set to the IVssBackupComponents handle; check the HRESULT before using it
     */
    int createVssBackupComponents(AtomicLong handleOut) {
        long[] handle = new long[1];
        int hr = CreateVssBackupComponents(handle);
        handleOut.set(handle[0]);
        return hr;
    }

    private static native int CreateVssExamineWriterMetadata(long bstrXml, long[] handle);
    private static native int CreateVssBackupComponents(long[] handle);
}
