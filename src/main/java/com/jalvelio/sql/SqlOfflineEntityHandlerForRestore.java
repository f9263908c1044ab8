/*
 * Restore-time counterpart of the backup handler. An offline VSS writer is still fatal, offline
 * servers and instances become warnings with restore-specific message keys, and offline databases
 * are ignored. Issues go into the list the caller passed in.
 */
package com.jalvelio.sql;

import com.jalvelio.common.issue.Issue;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.File;
import java.util.List;

class SqlOfflineEntityHandlerForRestore implements SqlOfflineEntityHandler {
    private final List<Issue> issues;

    public SqlOfflineEntityHandlerForRestore(List<Issue> issues) {
        this.issues = issues;
    }

    @Override
    public void offlineWriter() {
        this.issues.add(Issue.fatal("sql.the.server.vss.writer.is.offline"));
    }

    @Override
    public void offlineServer(String serverName) {
        this.issues.add(Issue.warning("sql.the.selected.server.0.is.offline.during.restore", serverName));
    }

    @Override
    public void offlineInstance(String serverName, String instanceName) {
        // Same path building as the backup handler: a null or empty instance name yields only the
        // server name.
        String instancePath = Strings.isNullOrEmpty(instanceName) ? serverName
                : Joiner.on(File.separatorChar).join(serverName, instanceName);
        this.issues.add(Issue.warning("sql.the.selected.instance.0.is.offline.during.restore", instancePath));
    }

    // Offline databases are not reported during restore.
    @Override
    public void offlineDatabase(String serverName, String instanceName, String databaseName) {}
}
