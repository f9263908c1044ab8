package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssComponentType;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wraps a native writer-component handle but never frees it, because this class has no release or
 * close. Every getter returns the native HRESULT and puts its result into the caller's holder.
 */
@SuppressWarnings("PMD.TooManyMethods")
class VssWriterComponentExt {

    private final Win32Services win32;
    private final long handle;

    public VssWriterComponentExt(final Win32Services win32, final long handle){
        this.win32 = win32;
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    /* Determines whether there are additional components to process for restore.*/
    public int getAdditionalRestores(AtomicBoolean additionalRestoresOut) {
        // A one-element array serves as the out-parameter, because Java cannot pass a primitive by
        // reference.
        boolean[] value = new boolean[1];
        int hr = GetAdditionalRestores(this.handle, value);
        // The holder is set whatever hr says. If the native call did not write the array, the
        // holder gets the default false, so check hr before trusting it.
        additionalRestoresOut.set(value[0]);
        return hr;
    }

    /* Returns the number of alternate location mappings for this backup component. */
    public int getAlternateLocationMappingCount(AtomicInteger countOut) {
        // The count is copied even on failure, when it is 0 if the native call left the array
        // untouched. Callers must test hr first.
        int[] value = new int[1];
        int hr = GetAlternateLocationMappingCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Returns a string of backup options. */
    public int getBackupOptions(AtomicReference<String> optionsOut) {
        // The slot receives a native BSTR pointer held as a long. It stays 0 if native code does
        // not write it.
        long[] bstr = new long[1];
        int hr = GetBackupOptions(this.handle, bstr);
        // The string is only converted on success. On failure the holder keeps whatever it held
        // before.
        if (W32Errors.SUCCEEDED(hr)) {
            optionsOut.set(win32.bstrToString(bstr[0]));
        }
        // The BSTR is released on both paths and after the conversion. Moving this line above the
        // conversion would read a string that was already released.
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Gets the backup stamp. */
    public int getBackupStamp(AtomicReference<String> stampOut) {
        // This follows the same BSTR rules as getBackupOptions: convert only on success, then
        // always release.
        long[] bstr = new long[1];
        int hr = GetBackupStamp(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            stampOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Gets the "backup success" indicator of the component. */
    public int getBackupSucceeded(AtomicBoolean succeededOut) {
        boolean[] value = new boolean[1];
        int hr = GetBackupSucceeded(this.handle, value);
        succeededOut.set(value[0]);
        return hr;
    }

    /* Returns the name of the component. */
    public int getComponentName(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetComponentName(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns the type of the component. */
    public int getComponentType(AtomicReference<VssComponentType> typeOut) {
        int[] value = new int[1];
        int hr = GetComponentType(this.handle, value);
        if (W32Errors.SUCCEEDED(hr)) {
            // The code is mapped only on success, so a value from a failed call never reaches
            // fromCode.
            typeOut.set(VssComponentType.fromCode(value[0]));
        }
        return hr;
    }

    /* Returns the number of files selected for a differential file restore of this component. */
    public int getDifferencedFilesCount(AtomicInteger countOut) {
        int[] value = new int[1];
        int hr = GetDifferencedFilesCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Retuns the number of target files selected for a directed restore of this component. */
    public int getDirectedTargetCount(AtomicInteger countOut) {
        int[] value = new int[1];
        int hr = GetDirectedTargetCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Returns the file restore status of the component. */
    public int getFileRestoreStatus(AtomicReference<VssFileRestoreStatus> typeOut) {
        int[] value = new int[1];
        // Like getComponentType, a failed call leaves typeOut unchanged.
        int hr = GetFileRestoreStatus(this.handle, value);
        if (W32Errors.SUCCEEDED(hr)) {
            typeOut.set(VssFileRestoreStatus.fromCode(value[0]));
        }
        return hr;
    }

    /* Returns the logical path of the component. */
    public int getLogicalPath(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetLogicalPath(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns the number of new targets for the component. */
    public int getNewTargetCount(AtomicInteger countOut) {
        int[] value = new int[1];
        int hr = GetNewTargetCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Returns the number of partial files selected for the component. */
    public int getPartialFileCount(AtomicInteger countOut) {
        int[] value = new int[1];
        int hr = GetPartialFileCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Returns the optional error message produced by an event called post-restore.*/
    public int getPostRestoreFailureMsg(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetPostRestoreFailureMsg(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns the optional error message produced by an event called prerestore. */
    public int getPreRestoreFailureMsg(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetPreRestoreFailureMsg(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns the previous backup stamp for the component. */
    public int getPreviousBackupStamp(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetPreviousBackupStamp(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns a string of restore options. */
    public int getRestoreOptions(AtomicReference<String> nameOut) {
        long[] bstr = new long[1];
        int hr = GetRestoreOptions(this.handle, bstr);
        if (W32Errors.SUCCEEDED(hr)) {
            nameOut.set(win32.bstrToString(bstr[0]));
        }
        win32.releaseBstr(bstr[0]);
        return hr;
    }

    /* Returns the number of subcomponents being restored as part of this <strong>IVssWMComponent</strong> member. */
    public int getRestoreSubcomponentCount(AtomicInteger countOut) {
        int[] value = new int[1];
        int hr = GetRestoreSubcomponentCount(this.handle, value);
        countOut.set(value[0]);
        return hr;
    }

    /* Returns the restore target of the component. */
    public int getRestoreTarget(AtomicReference<VssRestoreTarget> typeOut) {
        int[] value = new int[1];
        // Like getComponentType, the enum lookup is skipped on failure and typeOut keeps its old
        // value.
        int hr = GetRestoreTarget(this.handle, value);
        if (W32Errors.SUCCEEDED(hr)) {
            typeOut.set(VssRestoreTarget.fromCode(value[0]));
        }
        return hr;
    }

    /* Indicates whether this component is selected for restore. */
    public int isSelectedForRestore(AtomicBoolean selectedForRestoreOut) {
        boolean[] value = new boolean[1];
        int hr = IsSelectedForRestore(this.handle, value);
        selectedForRestoreOut.set(value[0]);
        return hr;
    }

    private static native int GetAdditionalRestores(final long handle, boolean[] value);

    private static native int GetAlternateLocationMappingCount(final long handle, int[] value);

    private static native int GetBackupOptions(final long handle, final long[] bstr);

    private static native int GetBackupStamp(final long handle, final long[] bstr);

    private static native int GetBackupSucceeded(final long handle, final boolean[] value);

    private static native int GetComponentName(final long handle, final long[] bstr);

    private static native int GetComponentType(final long handle, final int[] value);

    private static native int GetDifferencedFilesCount(final long handle, final int[] value);

    private static native int GetDirectedTargetCount(final long handle, final int[] value);

    private static native int GetFileRestoreStatus(long handle, final int[] value);

    private static native int GetLogicalPath(final long handle, final long[] bstr);

    private static native int GetNewTargetCount(final long handle, int[] value);

    private static native int GetPartialFileCount(final long handle, final int[] value);

    private static native int GetPostRestoreFailureMsg(final long handle, final long[] bstr);

    private static native int GetPreRestoreFailureMsg(final long handle, final long[] bstr);

    private static native int GetPreviousBackupStamp(final long handle, final long[] bstr);

    private static native int GetRestoreOptions(final long handle, long[] bstr);

    private static native int GetRestoreSubcomponentCount(final long handle, final int[] value);

    private static native int GetRestoreTarget(final long handle, final int[] value);

    private static native int IsSelectedForRestore(final long handle, final boolean[] value);

}
