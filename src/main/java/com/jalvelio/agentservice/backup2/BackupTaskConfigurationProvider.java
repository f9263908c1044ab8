/*
 * Declares how a backup task obtains its configuration: configure takes the account, issue
 * handler, cancellation token, connection context, analysis, full-backup flag and telemetry
 * session and returns a BackupTaskConfiguration, or throws IOException. Two nested factories
 * create providers, one given a shadow-copy status decorator and one without it. Each can build a
 * provider either for a named backup or for an import driven by JSON plus BackupImportParameters.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.ConnectionContext;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.vss.scan.VolumeShadowCopyServiceStatusDecorator;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

public interface BackupTaskConfigurationProvider {
    interface VssProviderFactory {
        BackupTaskConfigurationProvider createProvider(VolumeShadowCopyServiceStatusDecorator decorator, NetworkConnectionManagerFactory nwmf, String backupName);

        BackupTaskConfigurationProvider createImportProvider(VolumeShadowCopyServiceStatusDecorator decorator, NetworkConnectionManagerFactory nwmf, String json, BackupImportParameters importParameters);
    }

    interface NonVssProviderFactory {
        BackupTaskConfigurationProvider createProvider(NetworkConnectionManagerFactory nwmf, String backupName);

        BackupTaskConfigurationProvider createImportProvider(NetworkConnectionManagerFactory nwmf, String json, BackupImportParameters importParameters);
    }

    BackupTaskConfiguration configure(Account cloudBackup, IssueHandler issueHandler, CancellationToken cancellationToken, ConnectionContext context, BackupAnalysis analysis, boolean fullBackup, TelemetrySession telemetrySession) throws IOException;
}
