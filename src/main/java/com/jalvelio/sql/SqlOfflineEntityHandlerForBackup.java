/*
 * Turns offline notifications during a backup into fatal issues appended to the list the caller
 * supplies, one issue per callback. Instance and database names are joined with the platform file
 * separator to form a readable path for the message.
 */
package com.jalvelio.sql;

import com.jalvelio.common.issue.Issue;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.File;
import java.util.List;

class SqlOfflineEntityHandlerForBackup implements SqlOfflineEntityHandler {
    private final List<Issue> issues;

    public SqlOfflineEntityHandlerForBackup(List<Issue> issues) {
        this.issues = issues;
    }

    @Override
    public void offlineWriter() {
        this.issues.add(Issue.fatal("sql.the.server.vss.writer.is.offline"));
    }

    @Override
    public void offlineServer(String serverName) {
        this.issues.add(Issue.fatal("sql.the.selected.server.0.is.offline", serverName));
    }

    @Override
    public void offlineInstance(String serverName, String instanceName) {
        // A null or empty instance name marks the default instance, so the path is just the server
        // name; otherwise "srv" and "inst" become srv, the separator, then inst.
        String instancePath = Strings.isNullOrEmpty(instanceName) ? serverName
                : Joiner.on(File.separatorChar).join(serverName, instanceName);
        this.issues.add(Issue.fatal("sql.the.selected.instance.0.is.offline", new String[] { instancePath }));
    }

    @Override
    public void offlineDatabase(String serverName, String instanceName, String databaseName) {
        // For the default instance the instance segment is dropped, giving server then database
        // rather than an empty middle element.
        String databasePath = Strings.isNullOrEmpty(instanceName)
                ? Joiner.on(File.separatorChar).join(serverName, databaseName)
                : Joiner.on(File.separatorChar).join(serverName, instanceName, databaseName);
        this.issues.add(Issue.fatal("sql.the.selected.database.0.is.offline", new String[] { databasePath }));
    }
}
