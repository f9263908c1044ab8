/*
 * An immutable record of a process id, executable path and optional creation time.
 */
package com.jalvelio.backup5.updater.win;

import java.time.Instant;
import java.util.Optional;

class WindowsProcessInfo
{
    private final int processId;
    private final String executablePath;
    private final Instant creationTime;

    public WindowsProcessInfo(
            int processId,
            String executablePath,
            Instant creationTime
    ) {
        this.processId = processId;
        this.executablePath = executablePath;
        this.creationTime = creationTime;
    }

    public int getProcessId()
    {
        return processId;
    }

    public String getExecutablePath()
    {
        return executablePath;
    }

    /**
     * The creation time may be null when the record is built; in that case this returns an empty
     * Optional.
     */
    public Optional<Instant> getCreationTime() {
        return Optional.ofNullable(this.creationTime);
    }

    @Override
    public String toString()
    {
        // Fields are joined with commas, and a missing creation time leaves an empty last field,
        // for example "42,path,".
        return processId + "," + executablePath + "," + (creationTime != null ? creationTime : "");
    }
}
