package com.jalvelio.service.account;

import com.jalvelio.dto.account.AccountDto;

/**
 * The settings of the connected backup account, as shown to clients.
 */
public interface AccountInfoProvider {

    /**
     * Throws the unchecked AccountNotConnectedException while no account is connected.
     */
    AccountDto getAccountSettings();
}
