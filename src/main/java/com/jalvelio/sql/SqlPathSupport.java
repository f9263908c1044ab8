/*
 * Builds and splits the tree paths used for SQL entities in two layouts. Selection paths hold
 * server, instance and database names, while VSS component paths are prefixed by the SQL writer
 * class id. Every path comes from the injected TreePathFactory. A null or empty instance name
 * marks the default instance, and that decides which layout a database component path takes.
 */
package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class SqlPathSupport {
    private final TreePathFactory treePathFactory;

    public SqlPathSupport(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    public TreePath getWriterPath() {
        return this.treePathFactory.create(SqlInfo.SQL_WRITER_CLASS_ID.toString());
    }

    public boolean isDefaultInstance(Instance instance) {
        return Strings.isNullOrEmpty(instance.getName());
    }

    public boolean isMasterDatabase(Database database) {
        return "master".equalsIgnoreCase(database.getName());
    }

    /**
     * Gives a named instance the shape writer id, server, instance. A default-instance database
     * path has the same shape, and SqlSelectionToVssSelection compares the two in its conflict
     * check.
     */
    public TreePath getVssInstanceLogicalPath(Server server, Instance instance) {
        return this.treePathFactory.create(SqlInfo.SQL_WRITER_CLASS_ID.toString(),
                server.getName(), instance.getName());
    }

    public TreePath getSqlServerPath(Server server) {
        return this.treePathFactory.create(server.getName());
    }

    public TreePath getSqlInstancePath(Server server, Instance instance) {
        return this.treePathFactory.create(server.getName(), instance.getName());
    }

    public TreePath getSqlDatabasePath(Server server, Instance instance, Database database) {
        return this.treePathFactory.create(server.getName(), instance.getName(), database.getName());
    }

    public TreePath getVssDatabasePath(Server server, Instance instance, Database database) {
        TreePath componentPath;
        // Default-instance databases skip the instance element. Database "sales" on server "srv"
        // therefore maps to writer id/srv/sales, which has three elements, just like an instance
        // named "sales".
        if (this.isDefaultInstance(instance)) {
            componentPath = this.treePathFactory.create(SqlInfo.SQL_WRITER_CLASS_ID.toString(),
                    server.getName(), database.getName());
        } else {
            componentPath = this.treePathFactory.create(SqlInfo.SQL_WRITER_CLASS_ID.toString(),
                    server.getName(), instance.getName(), database.getName());
        }
        return componentPath;
    }

    public TreePath parseLogicalPath(String logicalPath) {
        return this.treePathFactory.parse(logicalPath);
    }

    public String getServerNameFromLogicalPath(TreePath logicalPath) {
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        return logicalPath.getRoot().getName();
    }

    public String getInstanceNameFromLogicalPath(TreePath logicalPath) {
        Preconditions.checkNotNull(logicalPath, "logicalPath");
        // A one-element logical path holds only a server, so the instance name comes back empty,
        // matching the default-instance convention.
        if (logicalPath.getElementCount() < 2) {
            return "";
        }
        return logicalPath.getName();
    }

    public TreePath getServerPathFromSqlPath(TreePath sqlPath) {
        return sqlPath.getRoot();
    }

    public TreePath getLogicalPathFromSqlPath(TreePath sqlPath) {
        return sqlPath.getElementCount() == 3 ? sqlPath.subPath(1, 2) : sqlPath.subPath(1, 3);
    }

    public TreePath getSelectionRoot() {
        return this.treePathFactory.create(new String[0]);
    }

    public TreePath getHostServerPath(String hostName) {
        return this.treePathFactory.create(hostName);
    }
}
