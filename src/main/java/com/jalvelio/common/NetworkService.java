package com.jalvelio.common;

/**
 * The operating system's side of network share access: the account the agent runs as, and
 * switching the calling thread to network credentials and back.
 */
public interface NetworkService {

    /** The user name the agent's process runs as, null where unknown. */
    String getProcessOwnerName();

    /** Makes the calling thread use the network service account's credentials. */
    void login();

    /** Makes the calling thread use its own credentials again. */
    void revert();
}
