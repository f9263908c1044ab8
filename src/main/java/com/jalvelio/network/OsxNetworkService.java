package com.jalvelio.network;

import com.jalvelio.common.NetworkService;

/**
 * Network access on macOS: shares are mounted by the system and reached with the
 * process's own credentials, so a thread has no other credentials to switch to.
 */
public class OsxNetworkService implements NetworkService {
    @Override
    public String getProcessOwnerName() {
        return System.getProperty("user.name");
    }

    @Override
    public void login() {
        // The process's credentials are already those used for network shares.
    }

    @Override
    public void revert() {
        // See login: there is nothing to switch back.
    }
}
