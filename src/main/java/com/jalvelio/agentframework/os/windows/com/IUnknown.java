/*
 * Declares the base COM interface's three methods, each tagged through VmtIdx with its slot in the
 * virtual method table, and the interface id through IId.
 */
package com.jalvelio.agentframework.os.windows.com;

import com.jalvelio.util.os.windows.api.types.Guid;
import com.jalvelio.util.os.windows.api.types.HResult;
import com.sun.jna.ptr.PointerByReference;

/**
 * The base COM interface.
 */
@IId("{00000000-0000-0000-C000-000000000046}")
public interface IUnknown {
    @VmtIdx(0)
    HResult queryInterface(Guid riid, PointerByReference ppvObject);

    @VmtIdx(1)
    HResult addRef();

    @VmtIdx(2)
    HResult release();
}
