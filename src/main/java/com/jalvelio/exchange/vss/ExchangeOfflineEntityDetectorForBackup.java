/*
 * Detects offline Exchange entities for a backup. The shared calculator sends each event to two
 * handlers combined with fromList: one given the input model and the issues list, and one given
 * the last backup model and the map of offline inclusion models. Both collections start empty on
 * each call and are returned together in the result.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssOfflineEntityResult;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class ExchangeOfflineEntityDetectorForBackup implements VssOfflineEntityDetector {
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModel inputModel;
    private final Supplier<Optional<ExchangeModel>> lastBackupModel;

    public ExchangeOfflineEntityDetectorForBackup(ExchangePathSupport pathSupport,
                                                  ExchangeVssToolkit vssToolkit,
                                                  ExchangeModel inputModel,
                                                  Supplier<Optional<ExchangeModel>> lastBackupModel) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.inputModel = inputModel;
        this.lastBackupModel = lastBackupModel;
    }

    @Override
    public VssOfflineEntityResult detect(VssTreeModel liveModel, Set<TreePath> selectedComponents) {
        List<Issue> issues = Lists.newArrayList();
        Map<TreePath, InclusionModel> offlineModels = Maps.newHashMap();
        List<ExchangeOfflineEntityHandler> handlers = Lists.newArrayList();
        handlers.add(new ExchangeOfflineEntityIssueHandlerForBackup(inputModel, issues));
        // The last-backup supplier is called once per detect call, before any offline event is
        // known.
        handlers.add(new ExchangeOfflineEntityInclusionHandlerForBackup(lastBackupModel.get(), offlineModels));
        ExchangeOfflineEntityCalculator calculator = new ExchangeOfflineEntityCalculator(pathSupport, vssToolkit);
        calculator.calculate(liveModel, selectedComponents, ExchangeOfflineEntityHandler.fromList(handlers));
        // The inclusion map is filed under the Exchange writer id and is returned even when no
        // handler added to it.
        return new VssOfflineEntityResult(issues, ImmutableMap.of(ExchangeVssToolkit.WRITER_CLASS_ID, offlineModels));
    }
}
