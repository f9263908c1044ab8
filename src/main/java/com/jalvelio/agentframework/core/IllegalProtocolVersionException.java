/*
 * Unchecked exception that ClientProtocolService throws when the manifest cannot load.
 */
package com.jalvelio.agentframework.core;

public class IllegalProtocolVersionException extends RuntimeException {
  public IllegalProtocolVersionException(String message, Throwable cause) {
    super(message, cause);
  }
}
