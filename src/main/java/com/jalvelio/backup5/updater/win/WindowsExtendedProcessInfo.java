/*
 * A process record that also carries the command line, which toString appends as a fourth
 * comma-separated field.
 */
package com.jalvelio.backup5.updater.win;

import java.time.Instant;

class WindowsExtendedProcessInfo extends WindowsProcessInfo
{
    private final String commandLine;

    public WindowsExtendedProcessInfo(
            int processId,
            String executablePath,
            String commandLine,
            Instant creationTime
    ) {
        super(processId, executablePath, creationTime);
        this.commandLine = commandLine;
    }

    public String getCommandLine()
    {
        return commandLine;
    }

    @Override
    public String toString()
    {
        return super.toString() + "," + commandLine;
    }
}
