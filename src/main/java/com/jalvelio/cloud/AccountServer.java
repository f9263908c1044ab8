package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.google.common.base.Optional;

import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.UrlEncoded;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up and finds accounts on the Account Server through the given client.
 */
class AccountServer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AccountServer.class);

    private final StoragePlatformClient client;
    private final ErrorManager errorManager;
    private final StringResource strRes;

    AccountServer(StoragePlatformClient client, ErrorManager errorManager, StringResource strRes)
    {
        this.client = client;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * Gets the account handle, holding the Storage Server address, for the specified account credentials.
     *
     * @param credentials the account credentials
     * @return the account handle
     * @throws StoragePlatformException AccountNotFoundException if the account does not exist, or another error
     *         resolved from the server response
     * @throws IOException indicates the HTTP query failure
     */
    AccountHandle get(AccountCredentials credentials) throws StoragePlatformException, IOException
    {
        // Makes a single attempt: retries are disabled and the call cannot be cancelled.
        return get(credentials, RetryManager.disabled(), CancellationToken.DISABLED);
    }

    /**
     * Gets the account handle, holding the Storage Server address, for the specified account credentials.
     *
     * @param credentials the account credentials
     * @param retryManager the retry manager
     * @param cancellationToken the cancellation token
     * @return the account handle
     * @throws StoragePlatformException AccountNotFoundException if the account does not exist, or another error
     *         resolved from the server response
     * @throws IOException indicates the HTTP query failure
     */
    private AccountHandle get(AccountCredentials credentials, RetryManager retryManager, CancellationToken cancellationToken) throws StoragePlatformException, IOException
    {
        String logKey = strRes.getString(client.isProxyConfigured()
                ? (client.isProxyBypassed() ? "retrieving.storageserver.address.from.accountserver.0.bypassing.proxy" : "retrieving.storageserver.address.from.accountserver.0.1")
                : "retrieving.storageserver.address.from.accountserver.0");

        LOGGER.info(MessageFormat.format(logKey, client.getHost(), client.getProxy()));

        // The request is built by a supplier, so every attempt sends a new Request object. The
        // message key and host are passed for the failure message.
        ContentResponse response = RequestUtils.sendRequestWithRetries(
                () -> client.GET("/client/account", credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json")),
                0,
                retryManager,
                errorManager,
                cancellationToken,
                strRes,
                "could.not.determine.storageserver.from.accountserver.0",
                client.getHost()
        );
        int status = response.getStatus();

        switch (status)
        {
            case 200:
                return client.parseJsonEntity(response, AccountHandle.class);

            // A missing account is reported as AccountNotFoundException, not resolved from the
            // response.
            case 404:
                throw new AccountNotFoundException(strRes, credentials.getAccountId());

            default:
                // Any other status is logged with the proxy-specific message and then resolved to
                // an exception.
                String departureLogMessage = strRes.getString(client.isProxyConfigured()
                        ? (client.isProxyBypassed() ? "could.not.determine.storageserver.from.accountserver.0.bypassing.proxy" : "could.not.determine.storageserver.from.accountserver.0.1")
                        : "could.not.determine.storageserver.from.accountserver.0");

                LOGGER.error(MessageFormat.format(departureLogMessage, client.getHost(), client.getProxy()));
                throw errorManager.resolve(status, response);
        }
    }

    /**
     * Returns absent instead of throwing when the group or account does not exist, either as a 404
     * or as a 403 carrying GroupNotFound or AccountNotFound. Each query value is URL-encoded.
     */
    Optional<AccountHandle> find(String groupName, String accountName, String password, String encryptionKey)
            throws StoragePlatformException, IOException
    {
        String logKey = strRes.getString(client.isProxyConfigured()
                ? (client.isProxyBypassed() ? "searching.for.account.on.accountserver.at.0.bypassing.proxy" : "searching.for.account.on.accountserver.at.0.1")
                : "searching.for.account.on.accountserver.at.0");

        LOGGER.info(MessageFormat.format(logKey, client.getHost(), client.getProxy()));

        Request request = client.GET("/account"
                + "?group=" + UrlEncoded.encodeString(groupName)
                + "&" + "account=" + UrlEncoded.encodeString(accountName)
                + "&" + "password=" + UrlEncoded.encodeString(password)
                + "&" + "key=" + UrlEncoded.encodeString(encryptionKey));
        request.headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        ContentResponse response = client.send(errorManager, request);
        int status = response.getStatus();

        switch (status)
        {
            case 200:
                AccountHandle accountHandle = client.parseJsonEntity(response, AccountHandle.class);
                return Optional.of(accountHandle);

            case 404:
                return Optional.absent();

            // The 403 body is parsed once, and resolve is given the parsed list.
            case 403:
                // check if the group or the account is not found via analysis of returned errors
                ErrorList errorList = client.parseJsonEntity(response, ErrorList.class);
                // One matching error code is enough. A 403 with no such code, including an empty
                // list, is resolved as an error.
                for (ErrorList.Error error : errorList.getErrors())
                {
                    if (error.getCode() == StoragePlatformError.GroupNotFound.getCode() || error.getCode() == StoragePlatformError.AccountNotFound.getCode())
                    {
                        return Optional.absent();
                    }
                }
                // if it's not about a missing group or account, raise an exception as usual
                throw errorManager.resolve(status, errorList);

            default:
                throw errorManager.resolve(status, response);
        }
    }
}
