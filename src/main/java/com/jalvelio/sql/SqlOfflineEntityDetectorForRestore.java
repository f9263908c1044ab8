/*
 * Detects offline SQL entities for a restore. It runs SqlOfflineEntityCalculator over the live VSS
 * tree and the selected components, with a restore handler that appends to a fresh issue list,
 * then wraps the collected issues in a VssOfflineEntityResult.
 */
package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class SqlOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {
    private final SqlPathSupport sqlPathSupport;

    public SqlOfflineEntityDetectorForRestore(SqlPathSupport sqlPathSupport) {
        this.sqlPathSupport = sqlPathSupport;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        List<Issue> issues = Lists.newArrayList();
        // A new calculator and issue list are built on every call, so no state carries over from
        // one detection to the next.
        SqlOfflineEntityCalculator calculator = new SqlOfflineEntityCalculator(this.sqlPathSupport);
        calculator.calculate(liveModel, selectedComponents, new SqlOfflineEntityHandlerForRestore(issues));
        return new VssOfflineEntityResult(issues);
    }
}
