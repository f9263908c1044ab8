/*
 * Outcome of a create command: code 0 marks success with a limit and a registration flag, and an
 * error carries limit 0 and registered false.
 */
package com.jalvelio.ui.wizard.account;

class CreateAccountResult {

  private final int resultCode;
  private final long accountLimit;
  private final boolean registered;

  /**
   * Private, so results come only from success or error.
   */
  private CreateAccountResult(int resultCode, long accountLimit, boolean registered) {
    this.resultCode = resultCode;
    this.accountLimit = accountLimit;
    this.registered = registered;
  }

  int getResultCode() {
    return resultCode;
  }

  long getAccountLimit() {
    return accountLimit;
  }

  boolean isRegistered() {
    return registered;
  }

  static CreateAccountResult success(long accountLimit, boolean registered) {
    return new CreateAccountResult(0, accountLimit, registered);
  }

  /**
   * Code 0 passed here would be read as success by CreateAccountAction.
   */
  static CreateAccountResult error(int resultCode) {
    return new CreateAccountResult(resultCode, 0, false);
  }

}
