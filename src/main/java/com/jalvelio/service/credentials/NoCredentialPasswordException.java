package com.jalvelio.service.credentials;

/**
 * Exception used when no credential password has been provided.
 */
public class NoCredentialPasswordException extends Exception {

  /**
   * The exception.
   * @param message The details of why no password is provided.
   */
  public NoCredentialPasswordException(String message) {
    // Thrown when an update carries no password and no stored credential exists to supply one.
    super(message);
  }

}
