package com.jalvelio.util.os.windows.api.types;

/**
 * A Windows GUID, passed to native calls by reference.
 */
public class Guid extends com.sun.jna.platform.win32.Guid.GUID {
    public Guid() {
        super();
    }

    /**
     * @param guid the text form, e.g. "{00000000-0000-0000-C000-000000000046}"; braces optional
     */
    public Guid(String guid) {
        super(guid);
    }
}
