package com.jalvelio.service.insight;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexServiceImpl;
import com.jalvelio.service.insight.index.models.VolumeRecord;

import java.io.IOException;
import java.util.Collection;

/**
 * Builds the configuration of one scan analysis of the given volumes and network shares; the
 * files it scans go to the given file index.
 */
public interface ScanAnalysisTaskConfigurationProvider {
    ScanAnalysisConfiguration configure(IssueHandler issueHandler, Collection<? extends VolumeRecord> volumeInfo,
                                        DataStoreAgentFileIndexServiceImpl fileIndexService,
                                        Collection<String> configuredNetworkShares) throws IOException;
}
