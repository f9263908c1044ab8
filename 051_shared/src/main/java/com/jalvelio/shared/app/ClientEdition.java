package com.jalvelio.shared.app;

/**
 * Licence ids skip 2; DL is the only edition whose server flag is false.
 */
public enum ClientEdition {
  DL( 0, false ),
  SE( 1, true ),
  ESE( 3, true ),
  DE( 4, true );

  private final int licenceId;
  private final boolean server;

  ClientEdition( int licenceId, boolean server ) {
    this.licenceId = licenceId;
    this.server = server;
  }

  public int getLicenceId() {
    return licenceId;
  }

  public boolean isServer() {
    return server;
  }
}
