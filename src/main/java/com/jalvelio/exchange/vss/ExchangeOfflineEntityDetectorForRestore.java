/*
 * Detects offline Exchange entities for a restore by running the shared calculator with a single
 * restore handler that writes into a fresh issues list. The result carries only those issues, with
 * no inclusion models.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class ExchangeOfflineEntityDetectorForRestore implements VssOfflineEntityDetector {
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;

    public ExchangeOfflineEntityDetectorForRestore(ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel vssTreeModel, Set<TreePath> selectedComponents) {
        List<Issue> issues = Lists.newArrayList();
        ExchangeOfflineEntityCalculator calculator = new ExchangeOfflineEntityCalculator(pathSupport, vssToolkit);
        calculator.calculate(vssTreeModel, selectedComponents, new ExchangeOfflineEntityHandlerForRestore(issues));
        return new VssOfflineEntityResult(issues);
    }

}
