/*
 * Creates a restore scenario configuration for one backup and its transfer model. The configured
 * bean is a lambda, which works because this interface has a single method.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;

public interface GenericVssRestoreScenarioConfigurationFactory {

    VssRestoreScenarioConfiguration createRestoreConfiguration(IssueHandler issueHandler, BackupInfo backupInfo, GenericVssTransferModel transferModel);

}
