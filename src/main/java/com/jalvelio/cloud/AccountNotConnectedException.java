package com.jalvelio.cloud;

/**
 * The agent is not connected to an account yet.
 */
public class AccountNotConnectedException extends RuntimeException {
    public AccountNotConnectedException() {
        super("The agent is not connected to an account");
    }
}
