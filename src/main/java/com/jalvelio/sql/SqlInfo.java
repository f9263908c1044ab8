/*
 * Holds the SQL writer class id and rebuilds the Server, Instance and Database tree from the
 * writer's metadata components, one database per component. The servers and instances are grouped
 * from each component's logical path.
 */
package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class SqlInfo {

  /**
   * The unique identification for windows SQL VssWriter
   */
  public static final UUID SQL_WRITER_CLASS_ID = UUID.fromString("4ebc5ea8-a65f-aa63-2a91-26dbc4a0bd9d");

  /**
   * Returns the list of SQL servers backed up by the SqlWriter
   * 
   * @return List of Servers
   */
  public static List<Server> getServers(SqlPathSupport sqlPathSupport, VssWriterMetadata writerMetadata) {
    List<Server> servers = Lists.newArrayList();
    // Servers and instances are matched case-insensitively and created the first time they appear,
    // keeping that order. Example: components under server A, instance X and server a, instance x
    // give one server, one instance and two databases.
    for (int componentIndex = 0; componentIndex < writerMetadata.getComponentCount(); ++componentIndex) {
      VssWriterMetadataComponent component = writerMetadata.getComponent(componentIndex);
      // A single component without a logical path throws IllegalStateException, so no list is
      // returned at all.
      String logicalPath = component.getLogicalPath().orElseThrow(() -> new IllegalStateException("Sql components must have logical paths"));
      TreePath path = sqlPathSupport.parseLogicalPath(logicalPath);
      String serverName = sqlPathSupport.getServerNameFromLogicalPath(path);
      String instanceName = sqlPathSupport.getInstanceNameFromLogicalPath(path);

      List<Server> serverInCollection = servers.stream().filter(server -> serverName.equalsIgnoreCase(server.getName()))
          .collect(Collectors.toList());

      Server server;
      if (serverInCollection.isEmpty()) {
        server = new Server(serverName);
        servers.add(server);
      } else {
        Preconditions.checkState(serverInCollection.size() == 1, "duplicate sql server entries");
        server = serverInCollection.get(0);
      }

      List<Instance> instanceInCollection = server.getInstances().stream()
          .filter(instance -> instanceName.equalsIgnoreCase(instance.getName())).collect(Collectors.toList());

      Instance instance;
      if (instanceInCollection.isEmpty()) {
        instance = new Instance(instanceName);
        server.getInstances().add(instance);
      } else {
        Preconditions.checkState(serverInCollection.size() == 1, "duplicate sql instance entries");
        instance = instanceInCollection.get(0);
      }

      // Each database gets the component name and no error; equal names are not merged, so each
      // one is added again.
      Database database = new Database(component.getName(), Optional.empty());
      instance.getDatabases().add(database);
    }
    return servers;
  }

  /**
   * Returns the Vss WriterClassIds used by the SQL writer.
   */
  public static List<UUID> getSqlWriterClassIds() {
    // Immutable list holding only the SQL writer id.
    return ImmutableList.of(SQL_WRITER_CLASS_ID);
  }

}
