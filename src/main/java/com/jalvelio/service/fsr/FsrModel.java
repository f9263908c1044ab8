/*
 * An immutable on/off flag for full system recovery. Snapshots depend on it not changing after
 * they capture it.
 */
package com.jalvelio.service.fsr;

public class FsrModel
{
    private final boolean enabled;

    public FsrModel(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
