/*
 * Registered as a Spring bean only when WindowsCondition matches; every get call on one provider
 * returns the same Win32DiskApi instance.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Gives the one Win32DiskApi of the process, created on first use.
 */
@Component
@Conditional(WindowsCondition.class)
public class Win32DiskApiProvider {
    private final StringResource strRes;
    private Win32DiskApi diskApi;

    public Win32DiskApiProvider(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Synchronized so that two threads arriving first cannot each build an instance; the lock is
     * taken on every call, not only the first.
     */
    public synchronized Win32DiskApi get() {
        if (diskApi == null) {
            diskApi = new Win32DiskApi(strRes);
        }
        return diskApi;
    }
}
