package com.jalvelio.service.analysis;

import com.jalvelio.analysis.AnalysisConfiguration;
import com.jalvelio.common.issue.IssueHandler;

import java.io.IOException;

/**
 * Configuration provider.
 */
public interface AnalysisTaskConfigurationProvider {
  /**
   * @return The configuration object.
   */
  AnalysisConfiguration configure(IssueHandler issueHandler) throws IOException;
}
