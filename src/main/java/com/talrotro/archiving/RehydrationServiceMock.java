package com.talrotro.archiving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Options of the stand-in used in place of the rehydration service: whether its installation is
 * bypassed, verified or done at all, and per volume whether it is monitored and after how many
 * days last access updates are enabled. A new mock has every option off.
 */
public class RehydrationServiceMock {

    private boolean bypassInstallation;
    private boolean doNotVerify;
    private boolean doNotInstall;
    private final Map<String, Boolean> volumesMonitored = new ConcurrentHashMap<>();
    private final Map<String, Integer> volumesLastAccessUpdateDaysEnabled = new ConcurrentHashMap<>();

    public boolean isBypassInstallation() {
        return bypassInstallation;
    }

    public void setBypassInstallation(boolean bypassInstallation) {
        this.bypassInstallation = bypassInstallation;
    }

    public boolean isDoNotVerify() {
        return doNotVerify;
    }

    public void setDoNotVerify(boolean doNotVerify) {
        this.doNotVerify = doNotVerify;
    }

    public boolean isDoNotInstall() {
        return doNotInstall;
    }

    public void setDoNotInstall(boolean doNotInstall) {
        this.doNotInstall = doNotInstall;
    }

    public Map<String, Boolean> getVolumesMonitored() {
        return volumesMonitored;
    }

    public Map<String, Integer> getVolumesLastAccessUpdateDaysEnabled() {
        return volumesLastAccessUpdateDaysEnabled;
    }
}
