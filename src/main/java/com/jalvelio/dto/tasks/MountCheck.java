/*
 * Per-mount entry of a RestoreCheckResult: the mount point and the issues found there, in a list
 * that starts empty.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class MountCheck {
    private String mountPoint;
    private List<Issue> issues = new ArrayList<>();

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
