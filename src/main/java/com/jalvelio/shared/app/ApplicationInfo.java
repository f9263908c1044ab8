/*
 * Holds fixed facts about the running client: jar name, edition, version and build, branch, and
 * two protocol and compatibility numbers, all set once in the constructor and read through
 * getters. The only derived values are the long version string, the release flag, and the Java
 * specification version, which is read from system properties on each call.
 */
package com.jalvelio.shared.app;

public class ApplicationInfo {
  private final String jarName;
  private final ClientEdition clientEdition;
  private final String clientVersion;
  private final String clientBuild;
  private final String clientBranch;
  private final boolean displayBranch;
  private final int storagePlatformProtocolVersion;
  private final int brandCompatibilityVersion;

  public ApplicationInfo(String jarName, ClientEdition clientEdition, String clientVersion, String clientBuild, String clientBranch,
      boolean displayBranch, int storagePlatformProtocolVersion, int brandCompatibilityVersion) {
    this.jarName = jarName;
    this.clientEdition = clientEdition;
    this.clientVersion = clientVersion;
    this.clientBuild = clientBuild;
    this.clientBranch = clientBranch;
    this.displayBranch = displayBranch;
    this.storagePlatformProtocolVersion = storagePlatformProtocolVersion;
    this.brandCompatibilityVersion = brandCompatibilityVersion;
  }

  public String getJarName() {
    return jarName;
  }

  public ClientEdition getClientEdition() {
    return clientEdition;
  }

  public String getShortClientVersion() {
    return clientVersion;
  }

  /**
   * Joins version and build with a dot: version "5.2" and build "1041" give "5.2.1041". A null
   * part appears as the text "null".
   */
  public String getLongClientVersion() {
    return clientVersion + "." + clientBuild;
  }

  public String getClientBranch() {
    return clientBranch;
  }

  public boolean isDisplayBranch() {
    return displayBranch;
  }

  public int getStoragePlatformProtocolVersion() {
    return storagePlatformProtocolVersion;
  }

  public int getBrandCompatibilityVersion() {
    return brandCompatibilityVersion;
  }

  /**
   * A release build does not show its branch; development builds do.
   */
  public boolean isReleaseBuild() {
    // Depends only on displayBranch, so the branch name itself plays no part.
    return !displayBranch;
  }

  /**
   * The Java specification version the application runs on, e.g. "17", which the storage platform
   * matches updates against.
   */
  public String getJreCompatibilityVersion() {
    return System.getProperty("java.specification.version");
  }
}
