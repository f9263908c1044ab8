/*
 * Reports a missing account as status 404 with the AccountNotFound code, naming it either by id or
 * by group and name.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

import java.text.MessageFormat;
import java.util.UUID;

/**
 * The platform has no such account (HTTP 404).
 */
public class AccountNotFoundException extends StoragePlatformException {
    public AccountNotFoundException(StringResource strRes, UUID accountId) {
        super(404, StoragePlatformError.AccountNotFound.getCode(), MessageFormat.format(strRes.getString("account.0.not.found"), accountId));
    }

    public AccountNotFoundException(StringResource strRes, String groupName, String accountName) {
        // The pattern takes accountName as {0} and groupName as {1}, the reverse of the parameter
        // order.
        super(404, StoragePlatformError.AccountNotFound.getCode(), MessageFormat.format(strRes.getString("account.0.in.group.1.not.found"), accountName, groupName));
    }
}
