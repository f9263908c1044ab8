/*
 * Connects Windows network shares on demand for the paths a task touches. connect(Path) lets local
 * and special paths through, and connect(TreePath) looks for a candidate whose network path equals
 * the root. A candidate is connected under a retry template, unless a recorded connection already
 * covers the same root with the same user. Recorded configurations are skipped by later lookups
 * and are disconnected by close. The loggedIn flag is shared by every attempt, so login runs once
 * until close reverts it.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.NetworkService;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.NetworkConnectionException;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.errors.win32.Win32Errors;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * Connects Windows network paths using the candidate configurations in networkServices. It records
 * those it connected in networkConfigurations. Logs in through networkService at most once, and
 * reverts on close whenever it logged in.
 */
@Conditional(WindowsCondition.class)
public class Win32NetworkConnectionManager implements NetworkConnectionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(
      Win32NetworkConnectionManager.class);
  /**
   * Total attempts, the first one included; the short constructor uses this value.
   */
  private static final int MAXIMUM_ATTEMPT_COUNT = 5;

  private final List<NetworkConfiguration> networkServices;
  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final NetworkService networkService;

  private final int maxAttemptCount;
  /**
   * Configurations connected successfully, in connection order; close disconnects them and clears
   * the list.
   */
  private final List<NetworkConfiguration> networkConfigurations = Lists.newArrayList();
  private boolean loggedIn = false;

  Win32NetworkConnectionManager(
      List<NetworkConfiguration> networkServices,
      StringResource strRes,
      TreePathFactory treePathFactory,
      NetworkService networkService) {
    this(networkServices, strRes, treePathFactory, networkService, MAXIMUM_ATTEMPT_COUNT);
  }

  Win32NetworkConnectionManager(
      List<NetworkConfiguration> networkServices,
      StringResource strRes,
      TreePathFactory treePathFactory,
      NetworkService networkService,
      int maxAttemptCount) {
    this.networkServices = networkServices;
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.networkService = networkService;
    this.maxAttemptCount = maxAttemptCount;
  }

  private String getMessage(int errorCode) {
    // Turns a Win32 error code into a message through the string resources.
    return Win32Errors.interpretIoError(strRes, errorCode);
  }

  @Override
  public boolean connect(Path path) {
    String stringPath = path.toAbsolutePath().toString();
    // Short-circuits without parsing: a local path or a special path counts as connected and
    // returns true.
    return !NetworkPath.isNetworkPath(stringPath) ||
           SpecialPath.isSpecialPath(stringPath) ||
           connect(treePathFactory.parse(stringPath));
  }

  public boolean connect(TreePath path) {
    try {
      if (NetworkPath.isNetworkPath(path) && !SpecialPath.isSpecialPath(path)) {
        // Root comparisons below ignore case, so "\\SERVER\share" matches a candidate stored as
        // "\\server\share".
        String rootNetworkPath = path.getRoot().getName().toLowerCase();
        for (NetworkConfiguration networkConfiguration : networkServices) {
          // Candidates already recorded are passed over. Only the first unrecorded candidate with
          // a matching root is used, because each branch below returns.
          if (!networkConfigurations.contains(networkConfiguration)) {
            if (!networkConfiguration.getNetworkPath().equalsIgnoreCase(rootNetworkPath)) {
              continue;
            }

            for (NetworkConfiguration configurationService : networkConfigurations) {
              // A recorded connection to the same root with the same user makes a new connection
              // unnecessary. A different user throws, which ends in a warning and false.
              if (checkDuplicationLogin(configurationService, networkConfiguration)) {
                return true;
              }
            }

            return connectWithRetries(networkConfiguration);
          }
        }

        // No unrecorded candidate matched the root.
        return false;
      }
      return true;
    } catch (NetworkConnectionException ex) {
      // Errors from the duplicate check or from exhausted retries are logged and turned into false
      // rather than propagated.
      LOGGER.warn(ex.getMessage(), ex);
      return false;
    }
  }

  private boolean connectWithRetries(final NetworkConfiguration networkConfiguration)
      throws NetworkConnectionException {
    RetryTemplate retryTemplate = new RetryTemplate();
    // With the default of 5, the callback runs at most five times; the logged attempt number is
    // retry count plus one, so it runs from 1 to 5.
    retryTemplate.setRetryPolicy(new SimpleRetryPolicy(maxAttemptCount));
    // Waits the policy's default fixed interval between attempts.
    retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    return retryTemplate.execute((RetryContext context) -> {
      // Logs in before the first attempt; later attempts skip it. The login remains in effect even
      // if every attempt fails, and close reverts it.
      login();
      int errorCode = networkConfiguration.connect();
      // Zero or a negative code counts as success. Only then is the configuration recorded, so a
      // failed connection is never disconnected on close.
      if (errorCode <= 0) {
        networkConfigurations.add(networkConfiguration);
        return true;
      } else if (errorCode > 0) {
        LOGGER.debug(strRes.format("location.failed.connect.will.retry.0.1.2",
            networkConfiguration.getNetworkPath(),
            context.getRetryCount() + 1, maxAttemptCount));
        // Throwing makes the template retry. After the last attempt, this exception reaches the
        // caller.
        throw new NetworkConnectionException(getMessage(errorCode));
      }
      return false;
    });
  }

  /**
   * Connects the given configuration directly, without matching it against a root or checking for
   * duplicates. Success is recorded like any other, and failure after every attempt is only
   * logged.
   */
  @Override
  public void connectAlternativeNetworkLocation(
      NetworkConfiguration networkConfiguration) {
    try {
      connectWithRetries(networkConfiguration);
    } catch (NetworkConnectionException ex) {
      LOGGER.warn(strRes.getString("network.restore.could.not.connect.meta"), ex);
    }
  }

  /**
   * Compares the root names parsed from both network paths. A missing username falls back to the
   * process owner, or to "Guest" when the owner is null. For example, a recorded config with no
   * user and owner "admin", against a candidate with user "admin", returns true. With candidate
   * user "backup", it throws instead.
   */
  private boolean checkDuplicationLogin(
      NetworkConfiguration backupMountPointNetworkConfigurationService, NetworkConfiguration service)
      throws NetworkConnectionException {
    String networkPath = backupMountPointNetworkConfigurationService.getNetworkPath();
    String backupLocation = treePathFactory.parse(networkPath)
        .getRoot().getName();

    TreePath dumpLocation = treePathFactory.parse(service.getNetworkPath());
    if (backupLocation.equalsIgnoreCase(dumpLocation.getRoot().getName())) {
      String processOwner = Optional.ofNullable(networkService.getProcessOwnerName()).orElse("Guest");
      String backupUsername =
          backupMountPointNetworkConfigurationService.getUsername().orElse(processOwner);
      String dumpUsername = service.getUsername().orElse(processOwner);
      if (!backupUsername.equalsIgnoreCase(dumpUsername)) {
        throw new NetworkConnectionException(MessageFormat.format(
            strRes.getString("location.network.chasing.username.0.1.2"),
            backupLocation, backupUsername, dumpUsername));
      }
      return true;
    }
    return false;
  }

  @Override
  public void close() {
    // Every connection is dropped before the login is reverted. logOff runs whenever a login
    // happened, even if no connection was recorded.
    networkConfigurations.forEach(NetworkConfiguration::disconnect);
    if (loggedIn) {
      logOff();
    }
    // Clearing the list lets the manager be used again: a later connect reconnects and logs in
    // anew.
    networkConfigurations.clear();
  }

  /**
   * The guard makes repeated calls harmless, so login happens at most once per open period.
   */
  private void login() {
    if (!loggedIn) {
      networkService.login();
      loggedIn = true;
    }
  }

  private void logOff() {
    if (loggedIn) {
      networkService.revert();
      loggedIn = false;
    }
  }

  /**
   * Returns the live list rather than a copy.
   */
  @VisibleForTesting
  List<NetworkConfiguration> getNetworkConfigurationServices() {
    return networkConfigurations;
  }

  @VisibleForTesting
  boolean isLoggedIn() {
    return loggedIn;
  }
}
