/*
 * Holds a service's name, executable path and process id; the id is kept as a string and passed
 * unchanged to WindowsService.waitForProcessStopped.
 */
package com.jalvelio.backup5.updater.win;

public class WindowsServiceInfo
{
    private final String pid;
    private final String serviceName;
    private final String executablePath;

    public WindowsServiceInfo(final String pid, final String serviceName, final String executablePath)
    {
        this.pid = pid;
        this.serviceName = serviceName;
        this.executablePath = executablePath;
    }

    public String getPid()
    {
        return this.pid;
    }

    public String getServiceName()
    {
        return this.serviceName;
    }

    public String getExecutablePath()
    {
        return this.executablePath;
    }
}
