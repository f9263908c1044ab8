/*
 * Creates the messenger for one backup task from its invocation type, backup time in milliseconds,
 * status text, issue collector and settings key cache.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.service.backup.BackupInvocationType;

interface BackupTaskMessengerFactory {

    BackupTaskMessenger create(
            BackupInvocationType invocationType,
            long backupDateInMillis,
            StatusText statusText,
            IssueCollector issueCollector,
            SettingsKeyCache settingsKeyCache);
}
