package com.jalvelio.shared.app;

/**
 * Licence ids skip 2; DL is the only edition whose server flag is false. SE and ESE are installed
 * by Windows Installer and carry its packed upgrade code; the other editions have none (null).
 */
public enum ClientEdition {
  DL( 0, false ),
  SE( 1, true, "C0F7A77F130BA924B879358C4629E9FC" ),
  ESE( 3, true, "305E42C9455E5AD43811ECD6ED71D361" ),
  DE( 4, true );

  private final int licenceId;
  private final boolean server;
  private final String upgradeCode;

  ClientEdition( int licenceId, boolean server ) {
    this( licenceId, server, null );
  }

  ClientEdition( int licenceId, boolean server, String upgradeCode ) {
    this.licenceId = licenceId;
    this.server = server;
    this.upgradeCode = upgradeCode;
  }

  public int getLicenceId() {
    return licenceId;
  }

  public boolean isServer() {
    return server;
  }

  public String getUpgradeCode() {
    return upgradeCode;
  }
}
