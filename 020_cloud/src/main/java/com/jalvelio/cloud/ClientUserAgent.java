/*
 * Immutable pair of a user-agent string and optional CPU details. Both constructor arguments are
 * checked for null, so absent CPU details must be passed as Optional.empty().
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class ClientUserAgent {
  private final String agent;
  private final Optional<String> cpuInfo;

  ClientUserAgent(String agent, Optional<String> cpuInfo) {
    Preconditions.checkNotNull(agent, "agent");
    Preconditions.checkNotNull(cpuInfo, "cpuInfo");

    this.agent = agent;
    this.cpuInfo = cpuInfo;
  }

  String getAgent() {
    return agent;
  }

  Optional<String> getCpuInfo() {
    return cpuInfo;
  }

  /** @see Object#toString() */
  @Override
  public String toString() {
    // The Optional is printed through its own toString inside the quotes, so an empty value shows
    // as Optional.empty.
    return "ClientUserAgent{"
        + "agent='"
        + agent
        + '\''
        + "cpuInfo='"
        + cpuInfo
        + '\''
        + '}';
  }
}
