package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RestoreSuccess extends TaskSuccessResult {
    private int issueCount;
    private List<RestoreMountSuccess> mounts = new ArrayList<>();

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    public List<RestoreMountSuccess> getMounts() {
        return mounts;
    }
}
