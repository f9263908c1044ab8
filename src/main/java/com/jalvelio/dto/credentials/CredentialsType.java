/*
 * Lists the three kinds of credentials a CredentialTransferModel can be tagged with.
 */
package com.jalvelio.dto.credentials;

public enum CredentialsType {
    NETWORK, LOCAL_COPY, USER_SETTINGS
}
