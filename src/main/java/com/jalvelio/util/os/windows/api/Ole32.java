/*
 * Maps two ole32.dll exports by method name through JNA with the stdcall convention: the returned
 * HResult status is built through its NativeMapped conversion, and Guid structures go by reference
 * so the native side can fill them.
 */
package com.jalvelio.util.os.windows.api;

import com.jalvelio.util.os.windows.api.types.Guid;
import com.jalvelio.util.os.windows.api.types.HResult;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The calls of ole32.dll the agent uses.
 */
public interface Ole32 extends StdCallLibrary {
    /**
     * Writes the class ID for the named program into clsId.
     */
    HResult CLSIDFromProgID(String progId, Guid clsId);

    HResult CoCreateInstance(Guid clsId, Pointer outer, int clsContext, Guid iid, PointerByReference ppv);
}
