/*
 * Final result of a backup: an issue total and flag, the snapshot path, and per-stage lists of
 * mount results.
 */
package com.jalvelio.dto.tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackupSuccess extends TaskSuccessResult {
    private int issueCount;
    private boolean issuesFound;
    private String snapshotPath;
    /**
     * LinkedHashMap keeps stages in the order they are put, so readers iterate them as inserted;
     * with no setter, entries go into the map that getMounts returns.
     */
    private Map<TaskProgressStage, List<BackupMountSuccess>> mounts = new LinkedHashMap<>();

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    public boolean isIssuesFound() {
        return issuesFound;
    }

    public void setIssuesFound(boolean issuesFound) {
        this.issuesFound = issuesFound;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public Map<TaskProgressStage, List<BackupMountSuccess>> getMounts() {
        return mounts;
    }
}
