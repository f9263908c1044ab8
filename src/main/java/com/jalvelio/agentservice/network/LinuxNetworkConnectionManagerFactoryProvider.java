/*
 * Spring service, registered only when LinuxCondition matches, that supplies the Linux network
 * connection manager factory.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.config.LinuxCondition;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(LinuxCondition.class)
public class LinuxNetworkConnectionManagerFactoryProvider implements NetworkConnectionManagerFactoryProvider {

  @Override
  public NetworkConnectionManagerFactory snap() {
    // Each call builds a new factory; the factory holds no state.
    return new LinuxNetworkConnectionManagerFactory();
  }
}
