/*
 * Spring service, registered only when OsxCondition matches, that supplies the macOS network
 * connection manager factory.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.config.OsxCondition;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(OsxCondition.class)
public class OsxNetworkConnectionManagerFactoryProvider implements NetworkConnectionManagerFactoryProvider {

  @Override
  public NetworkConnectionManagerFactory snap() {
    // Each call builds a new factory; the factory holds no state.
    return new OsxNetworkConnectionManagerFactory();
  }
}
