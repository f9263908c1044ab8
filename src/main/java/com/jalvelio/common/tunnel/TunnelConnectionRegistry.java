package com.jalvelio.common.tunnel;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Registry of the ports bound to registered tunnel connections.
 */
public interface TunnelConnectionRegistry {
  /**
   * Checks whether the port is bound to a tunnel.
   *
   * @param port the port number to check
   * @return true if the port is bound to a tunnel, false otherwise
   */
  boolean isTunnel(int port);


  /**
   * Registrar interface used to register and unregister tunnels.
   */
  interface Registrar {
    void register(Object connection, int port);
    void unregister(Object connection);
  }


  /**
   * Every method locks this instance, so the map and the set are always updated together.
   */
  @Component
  class Impl implements TunnelConnectionRegistry, Registrar {
    /**
     * Connections are matched by their equals and hashCode.
     */
    private final Map<Object, Integer> connections = Maps.newHashMap();
    private final Set<Integer> ports = Sets.newHashSet();

    @Override
    public synchronized void register(Object connection, int port) {
      // ignore if the connection is already registered
      if (connections.containsKey(connection)) {
        // A repeated registration keeps the first port; the new port is ignored.
        return;
      }

      // memorize the mapping between connection and port
      connections.put(connection, port);
      ports.add(port);
    }

    @Override
    public synchronized void unregister(Object connection) {
      // retrieve the port associated with the connection
      Integer port = connections.remove(connection);
      // Unknown or already unregistered connections are a no-op.
      if (port == null) {
        return;
      }
      // remove the port from the set
      ports.remove(port);
    }

    @Override
    public synchronized boolean isTunnel(int port) {
      return ports.contains(port);
    }
  }
}
