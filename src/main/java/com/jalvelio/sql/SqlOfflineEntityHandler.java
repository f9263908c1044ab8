/*
 * Callbacks through which an offline-entity calculation reports an offline SQL writer, server,
 * instance or database.
 */
package com.jalvelio.sql;

interface SqlOfflineEntityHandler {
    void offlineWriter();

    void offlineServer(String name);

    void offlineInstance(String serverName, String instanceName);

    void offlineDatabase(String serverName, String instanceName, String databaseName);
}
