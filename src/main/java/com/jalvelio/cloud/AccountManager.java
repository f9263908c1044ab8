package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.UrlEncoded;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountManager
{

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountManager.class);

    private final StoragePlatformClient accountServerClient;
    private final ErrorManager errorManager;
    private final StringResource strRes;

    /**
     * Only strRes is checked, because every path builds log or exception text from it.
     */
    AccountManager(StoragePlatformClient accountServerClient, ErrorManager errorManager, StringResource strRes)
    {
        Preconditions.checkNotNull(strRes, "strRes");
        this.accountServerClient = accountServerClient;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * Creates an account on the Account Server.
     *
     * @param groupName the name of the group to be used for this account
     * @param groupKey the group key
     * @param accountName the name (login) of the account
     * @param password the password of the account
     * @param encryptionKey the encryption key of the account
     * @param properties the account properties to be associated with the new account
     * @return the account credentials and Storage Server address of the newly created account
     * @throws StoragePlatformException indicates that the server rejects the request
     * @throws IOException indicates the HTTP query failure
     */
    public AccountCredentialsEx create(
            String groupName,
            String groupKey,
            String accountName,
            String password,
            String encryptionKey,
            Map<String, String> properties
    ) throws StoragePlatformException, IOException
    {
        Preconditions.checkNotNull(groupName, "groupName");
        Preconditions.checkNotNull(groupKey, "groupKey");
        Preconditions.checkNotNull(accountName, "accountName");
        Preconditions.checkNotNull(password, "password");
        Preconditions.checkNotNull(encryptionKey, "encryptionKey");
        Preconditions.checkNotNull(properties, "properties");

        // One of three message keys, chosen by whether a proxy is configured and bypassed. The
        // pattern is formatted with host as {0} and proxy as {1}. MessageFormat ignores the proxy
        // argument in patterns that have no {1}.
        String logKey = strRes.getString(accountServerClient.isProxyConfigured()
                ? (accountServerClient.isProxyBypassed()
                ? "creating.account.on.accountserver.0.bypassing.proxy" : "creating.account.on.accountserver.0.1")
                : "creating.account.on.accountserver.0");

        LOGGER.info(MessageFormat.format(logKey, accountServerClient.getHost(), accountServerClient.getProxy()));

        CreateAccountRequest entity = new CreateAccountRequest();
        entity.setGroupName(groupName);
        entity.setGroupKey(groupKey);
        entity.setAccountName(accountName);
        entity.setPassword(password);
        entity.setEncryptionKey(encryptionKey);
        // Copies the caller's entries at this point, so later changes to that map do not alter the
        // request.
        entity.getProperties().putAll(properties);

        Request.Content content = accountServerClient.formatEntity(entity);

        Request request = accountServerClient.POST("/account").headers(h -> h.put(HttpHeader.ACCEPT, "application/json")).body(content);
        ContentResponse response = accountServerClient.send(errorManager, request);
        int status = response.getStatus();

        // Only 201 Created counts as success. Any other status, 200 included, is logged and
        // resolved to an exception.
        if (status == RequestManager.CREATED_201)
        {
            AccountHandle handle = accountServerClient.parseJsonEntity(response, AccountHandle.class);
            // The reply carries only the ID and server address, so the returned credentials reuse
            // the caller's encryption key.
            return new AccountCredentialsEx(handle.getId(), encryptionKey, handle.getStorageServer());
        }

        String departureLogMessage = strRes.getString(accountServerClient.isProxyConfigured()
                ? (accountServerClient.isProxyBypassed()
                ? "could.not.create.account.on.accountserver.0.bypassing.proxy" : "could.not.create.account.on.accountserver.0.1")
                : "could.not.create.account.on.accountserver.0");

        LOGGER.error(MessageFormat.format(departureLogMessage, accountServerClient.getHost(), accountServerClient.getProxy()));
        // resolve builds the exception from the status and body; it is thrown here.
        throw errorManager.resolve(status, response);
    }

    /**
     * Deletes the specified account on the Account Server.
     *
     * @param credentials the credentials of the account to delete
     * @throws StoragePlatformException AccountNotFoundException if the account does not exist, or another error
     *         resolved from the server response
     * @throws IOException indicates the HTTP query failure
     */
    public void delete(AccountCredentials credentials) throws StoragePlatformException, IOException
    {
        Request request = accountServerClient.DELETE("/client/account", credentials);
        ContentResponse response = accountServerClient.send(errorManager, request);
        int status = response.getStatus();

        // 404 is reported as AccountNotFoundException for the credentials' account ID, and any
        // other non-200 status is resolved from the response.
        switch (status)
        {
            case 200:
                return;
            case 404:
                throw new AccountNotFoundException(strRes, credentials.getAccountId());

            default:
                throw errorManager.resolve(status, response);
        }
    }

    /**
     * Sets a new account password on the Account Server.
     *
     * @param credentials the credentials of an account to modify
     * @param oldPassword the old password
     * @param newPassword the new password
     * @throws IOException indicates the HTTP query failure
     * @throws StoragePlatformException indicates that the server rejects the request
     */
    public void setPassword(AccountCredentials credentials, String oldPassword, String newPassword)
            throws IOException, StoragePlatformException
    {
        // Each value is URL-encoded so that '&', '=' or spaces in a password cannot split the
        // query. For example, "a&b" is sent as "a%26b".
        String path = "/client/account/password" + "?OldPassword=" + UrlEncoded.encodeString(oldPassword) +
                "&" + "NewPassword=" + UrlEncoded.encodeString(newPassword);

        Request request = accountServerClient.PUT(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        ContentResponse response = accountServerClient.send(errorManager, request);
        int status = response.getStatus();

        // Only 200 counts as success.
        if (status == 200)
        {
            return;
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * Sets a new account encryption key on the Account Server.
     *
     * @param credentials the credentials of an account to modify
     * @param newEncryptionKey a new encryption key
     * @throws IOException indicates the HTTP query failure
     * @throws StoragePlatformException indicates that the server rejects the request
     */
    public void setEncryptionKey(AccountCredentials credentials, String newEncryptionKey)
            throws IOException, StoragePlatformException
    {
        // The key is URL-encoded for the same reason as the passwords in setPassword.
        String path = "/client/account/key?key=" + UrlEncoded.encodeString(newEncryptionKey);

        Request request = accountServerClient.PUT(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        ContentResponse response = accountServerClient.send(errorManager, request);
        int status = response.getStatus();

        if (status == 200)
        {
            return;
        }

        throw errorManager.resolve(status, response);
    }

    /**
     * Tests an account password: the account is read with the account id and the password as basic
     * credentials. 200 means the password is accepted, 401 or 403 that it is not.
     */
    public boolean testAccountPassword(String password, AccountCredentials credentials)
            throws IOException, StoragePlatformException
    {
        Request request = accountServerClient.GET("/client/account", credentials.getAccountId().toString(), password)
                .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        return isAccepted(accountServerClient.send(errorManager, request));
    }

    /**
     * Tests the encryption key that the credentials carry, by reading the account with them.
     */
    public boolean testEncryptionKey(AccountCredentials credentials) throws IOException, StoragePlatformException
    {
        Request request = accountServerClient.GET("/client/account", credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        return isAccepted(accountServerClient.send(errorManager, request));
    }

    /**
     * Reports this agent to the Account Server. The agent info travels in the User-Agent and
     * CpuInfo headers that the client puts on every request (version, brand, OS, host), so the
     * request has no body. The status is returned as is: the caller tells success (200, 204) from an
     * unsupported server (400, 404) and from a failure.
     */
    public int reportAgentInfo(AccountCredentials credentials) throws StoragePlatformException, IOException
    {
        Request request = accountServerClient.PUT("/client/account/agent", credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        return accountServerClient.send(errorManager, request).getStatus();
    }

    private boolean isAccepted(ContentResponse response) throws IOException, StoragePlatformException
    {
        int status = response.getStatus();
        if (status == 200)
        {
            return true;
        }
        if (status == 401 || status == 403)
        {
            return false;
        }
        throw errorManager.resolve(status, response);
    }

}
