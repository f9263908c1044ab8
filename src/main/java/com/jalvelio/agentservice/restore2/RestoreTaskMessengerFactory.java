/*
 * Contract for creating the per-restore messenger from the restore time in milliseconds, status
 * text, issue collector and settings key cache.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;

interface RestoreTaskMessengerFactory {
	RestoreTaskMessenger create(long restoreDateInMillis, StatusText statusText, IssueCollector issueCollector, SettingsKeyCache settingsKeyCache);
}
