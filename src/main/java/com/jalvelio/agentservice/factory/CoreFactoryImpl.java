/*
 * Supplies the agent service's core infrastructure: the run context, user settings, default and
 * account settings, OS-specific utilities and the local RPC address. The run context comes from a
 * provider passed in at construction, and the same provider instance is handed to the user
 * settings manager created here. Default, connection and user property stores are fetched through
 * PropertyStore's static accessors on each call rather than held in fields. The local RPC address
 * object is built once and resolves its host and port lazily, falling back to the loopback address
 * and port 9092.
 */
package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.core.CoreFactory;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.core.RunContextProviderImpl;
import com.jalvelio.agentframework.defaultsettings.AppDefaults;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.settings.UserSettingsManager;
import com.jalvelio.util.net.SocketAddress;
import com.jalvelio.util.os.DefaultOSUtils;
import com.jalvelio.util.os.NetwareUtils;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.os.OsUtils;
import com.jalvelio.util.os.Win32Utils;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The factory provides access to suppliers of the Agent Service infrastructure.
 */
class CoreFactoryImpl implements CoreFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(CoreFactoryImpl.class);

  private final RunContextProviderImpl contextProvider;
  private final UserSettingsManager userSettingsManager;

//------------------------------------------------------------------------------------------------------------------

  CoreFactoryImpl(final RunContextProviderImpl contextProvider) {
    this.contextProvider = contextProvider;
    // The manager receives the same provider instance this factory reads through getContext and
    // writes through setContext.
    this.userSettingsManager = new UserSettingsManagerImpl(contextProvider);
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * @return The current run context.
   */
  public RunContextI getContext() {
    return contextProvider.getContext();
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * @return The system's user settings.
   */
  @Override
  public UserSettings getUserSettings() {
    return userSettingsManager.getUserSettings();
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Save the user settings.
   * @throws IOException If settings cannot be saved.
   */
  @Override
  public void saveUserSettings() throws IOException {
    // Any IOException raised by the manager propagates unchanged to the caller.
    userSettingsManager.saveUserSettings();
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * @return Property-based representation of the default application settings.
   */
  public AppDefaultsI getDefaults() {
    // A new AppDefaults is built on every call from whatever the defaults store returns at that
    // moment.
    return new AppDefaults(PropertyStore.getDefaultsPropertyStore().getProperties());
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * @return Instance of the appropriate operating system dependent features
   * for the current runtime.
   */
  public synchronized OsUtils getOSUtils() {
    // Each call picks by the local operating system and returns a new instance; anything other
    // than Windows or NetWare gets the default implementation.
    switch(OperatingSystem.local()) {
      case WINDOWS:  return new Win32Utils();
      case NETWARE:  return new NetwareUtils();
      default:       return new DefaultOSUtils();
    }
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Read the properties associated with any stored connections.
   * @return Properties associated with stored connections.
   */
  public Properties getAccountSettings() {
    return PropertyStore.getConnectionPropertyStore().getProperties();
  }

//------------------------------------------------------------------------------------------------------------------

  public void saveAccountSettings(final Properties settings) {
    // Null is rejected up front, so the connection store is never handed a null.
    if(settings == null) {
      throw new IllegalArgumentException("Settings must be specified");
    }
    PropertyStore.getConnectionPropertyStore().setProperties(settings);
  }

//------------------------------------------------------------------------------------------------------------------

  SocketAddress getLocalRpcAddress() {
    // The address object is created on the first call and then reused; its host and port are not
    // read here but on first access through its getters.
    if (localRpcAddress == null) {
      localRpcAddress = new SocketAddress() {

        private String host;
        private int port;

        @Override
        public String getHost() {
          // The host is resolved on the first getHost call and cached for later calls.
          if (host == null) {
            host = getLocalHostAddress();
          }
          return host;
        }

        @Override
        public int getPort() {
          // Zero marks the port as not yet read; getLocalRpcPort either throws or returns a
          // positive value, so once it succeeds the user store is not read again.
          if (port == 0) {
            port = getLocalRpcPort(PropertyStore.getUserPropertyStore());
          }
          return port;
        }
      };
    }
    return localRpcAddress;
  }

//------------------------------------------------------------------------------------------------------------------

  private static String getLocalHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      // On failure the error is logged and the loopback address is returned, so callers still
      // receive a host string.
      LOGGER.error("Could not determine local host address");
      return "127.0.0.1";
    }
  }

//------------------------------------------------------------------------------------------------------------------

  // Falls back to port 9092 when the setting is missing or not positive.
  private static int getLocalRpcPort(PropertyStore propertyStore) {
    final Properties props = propertyStore.getProperties();
    final String propertyText = props.getProperty(UserSetting.SERVICE_RPC_SERVER_LOCALHOST_PORT.getKey(),
            Integer.toString(9092));
    // A non-numeric setting makes parseInt throw NumberFormatException, which propagates out of
    // getPort.
    final int result = Integer.parseInt(propertyText);
    // For example, "8080" yields 8080, while "0" or "-1" yield 9092; a missing key reaches this
    // line as "9092".
    return result > 0 ? result : 9092;
  }

//------------------------------------------------------------------------------------------------------------------

  private SocketAddress localRpcAddress;

  UserSettingsManager getUserSettingsManager() {
    return userSettingsManager;
  }

  /**
   * The context is set on the shared provider, so later getContext calls return it.
   */
  void setContext(RunContextI aContext) {
    contextProvider.setContext(aContext);
  }
}
