/*
 * Builds a rollup task messenger for one rollup run from its invocation type, rollup time, status
 * text, issue collector and settings cache.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;

interface LocalCopyRollupTaskMessengerFactory {
    /**
     * The implementation in this package returns a messenger that has already sent its started
     * event; callers should close it so that an outcome is reported.
     */
    LocalCopyRollupTaskMessenger create(LocalCopyRollupInvocationType invocationType,
                                         long rollupDateInMillis,
                                         StatusText statusText,
                                         IssueCollector issueCollector,
                                         SettingsKeyCache settingsKeyCache);
}
