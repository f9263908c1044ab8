/*
 * Result of a restore check: one MountCheck per checked mount, collected in a list that starts
 * empty.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RestoreCheckResult extends TaskSuccessResult {
    private List<MountCheck> mounts = new ArrayList<>();

    public List<MountCheck> getMounts() {
        return mounts;
    }
}
