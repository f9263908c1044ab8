/*
 * Returns the HOSTNAME environment variable, or null when it is unset.
 */
package com.jalvelio.system.linux;

import com.jalvelio.common.system.AbstractSystemService;

public class LinuxSystemService extends AbstractSystemService
{
    @Override
    public String getHostName()
    {
        return System.getenv("HOSTNAME");
    }
}
