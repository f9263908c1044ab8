package com.jalvelio.service.size;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the selection spec of a size calculation with VSS: the file selection, with the unchanged
 * optimization off, the mandatory patching and the offline inclusions the enabled VSS services
 * asked for, as a backup would use them.
 */
public class SizeSelectionSpecFactory implements SelectionSpecFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeSelectionSpecFactory.class);

    private final List<VssSizeService> enabledVssServices;
    private final IssueHandler issueHandler;

    public SizeSelectionSpecFactory(List<VssSizeService> enabledVssServices, IssueHandler issueHandler) {
        this.enabledVssServices = ImmutableList.copyOf(enabledVssServices);
        this.issueHandler = issueHandler;
    }

    @Override
    public SelectionSpec create(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet,
                                SelectionModel mandatoryPatchingModel, InclusionModel offlineInclusionModel) {
        LOGGER.debug("Size selection spec for {} enabled VSS services, offline inclusions {}", enabledVssServices.size(),
                offlineInclusionModel.hasInclusionRoots());
        return new BasicSelectionSpec(selectionModel, disabledUnchangedOptimizationSet, mandatoryPatchingModel,
                offlineInclusionModel);
    }
}
