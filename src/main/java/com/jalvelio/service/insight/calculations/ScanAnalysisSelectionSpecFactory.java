package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.service.size.SizeSelectionSpecFactory;

import java.util.List;

/**
 * The selection spec of a scan analysis with VSS: the one a size calculation builds from the same
 * enabled services.
 */
public class ScanAnalysisSelectionSpecFactory extends SizeSelectionSpecFactory {

    public ScanAnalysisSelectionSpecFactory(List<VssSizeService> enabledVssServices, IssueHandler issueHandler) {
        super(enabledVssServices, issueHandler);
    }
}
