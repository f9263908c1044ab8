package com.jalvelio.agentframework.rez;

/**
 * An exception thrown when the required configuration files or requisite information is missing.
 */
public class InvalidApplicationSetupException extends RuntimeException {

  /**
   * Instantiates a new invalid application setup exception.
   * 
   * @param msg the msg
   */
  public InvalidApplicationSetupException(String msg) {
    // Unchecked, so setup failures can leave constructors that declare no throws clause.
    super(msg);
  }

  /**
   * Instantiates a new invalid application setup exception.
   * 
   * @param msg the msg
   * @param cause the cause
   */
  public InvalidApplicationSetupException(String msg, Throwable cause) {
    // Keeps the underlying failure, such as the IOException from reading the setup file.
    super(msg, cause);
  }

}
