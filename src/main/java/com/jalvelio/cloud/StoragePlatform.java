/*
 * Finds an account's storage server and loads the account settings from it. The account handle
 * comes from the main account server, or from each slave server in turn when the main one fails
 * with an IOException. The storage-server client is cached in `storageServer` and comes from the
 * alternate base URL, the host saved in the settings, or the account server's answer, in that
 * order. Account JSON is fetched with retries through RequestUtils, and the host is saved back to
 * the settings. `get` also writes the settings key to the keyring. Each fetched account is posted
 * as an event and wrapped in a StorageServer.
 */
package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlatform {
    /**
     * Keeps the last storage server host; the empty default makes getStorageServerClient ask the
     * account server instead.
     */
    public static final StringSetting STORAGE_SERVER_ADDRESS = new StringSetting("storage.server.address", "");
    /**
     * The mirror server's address; restores from this host are logged as mirror restores.
     */
    public static final StringSetting MIRROR_SERVER_ADDRESS = new StringSetting("mirror.server.address", "");
    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatform.class);
    private final StoragePlatformClient accountServerClient;
    private final ErrorManager errorManager;
    private final StringResource strRes;
    private final SettingStore settings;
    private final AccountServer accountServer;
    private final KeyringWriter keyringWriter;
    /**
     * Set by the second constructor when an alternate URL is given, by getStorageServerClient, and
     * by getStorageServerFromAccountServer. The client that get's retriever ends up using is not
     * written back here.
     */
    private Optional<StoragePlatformClient> storageServer = Optional.absent();
    /**
     * Skips only the info line that getFromSS logs before each fetch; warnings and errors are
     * still logged.
     */
    private boolean suppressInfoLogging;
    /**
     * Stays empty unless the second constructor is used, in which case account look-ups have no
     * fallback beyond the main server.
     */
    private List<AccountServerClient> slaveServers = ImmutableList.of();
    private java.util.Optional<String> alternateBaseUrl = java.util.Optional.empty();
    /**
     * Left null by the first constructor; postAccountReceived checks for that.
     */
    private EventBus eventBus;

    /**
     * This form has no slave servers, no alternate URL and no event bus; errorManager and
     * keyringWriter are stored without null checks.
     */
    public StoragePlatform(StoragePlatformClient accountServerClient,
                           ErrorManager errorManager,
                           @Nonnull StringResource strRes,
                           SettingStore settings,
                           KeyringWriter keyringWriter) {
        Preconditions.checkNotNull(accountServerClient, "accountServerClient");
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(settings, "settings");
        this.accountServerClient = accountServerClient;
        this.strRes = strRes;
        this.errorManager = errorManager;
        this.accountServer = new AccountServer(accountServerClient, errorManager, strRes);
        this.settings = settings;
        this.keyringWriter = keyringWriter;
    }

    /**
     * The form the service's StoragePlatformProvider builds. The slave servers are asked when the account server
     * can't be reached; an alternate base URL is the storage server used instead of the account's own (its address
     * is not stored); each account read is posted on the event bus as an AccountReceivedEvent. It keeps no sync
     * tokens or request events; the storage server client takes its connection, JSON mapper and user agent from the
     * account server client.
     */
    public StoragePlatform(AccountServerClient accountServerClient,
                           List<AccountServerClient> slaveServers,
                           ErrorManager errorManager,
                           @Nonnull StringResource strRes,
                           SettingStore settings,
                           KeyringWriter keyringWriter,
                           java.util.Optional<String> alternateBaseUrl,
                           FileService fileService,
                           ProxySupplier proxySupplier,
                           SyncTokenService syncTokenService,
                           ConnectionService connectionService,
                           ObjectMapper jsonMapper,
                           ClientUserAgent userAgent,
                           RequestManager requestManager,
                           EventBus eventBus) {
        this(accountServerClient, errorManager, strRes, settings, keyringWriter);
        // Guava's copyOf takes a snapshot, so later changes to the caller's list are not seen; a
        // null element makes it throw.
        this.slaveServers = ImmutableList.copyOf(slaveServers);
        this.alternateBaseUrl = alternateBaseUrl;
        this.eventBus = eventBus;
        // Building the client here means getStorageServerClient never reads the saved setting, and
        // saveStorageServerAddress does nothing for this instance.
        if (alternateBaseUrl.isPresent()) {
            this.storageServer = Optional.of(constructStoragePlatformClient(alternateBaseUrl.get(),
                    accountServerClient.getUserAgent(), accountServerClient.getConnectionService(),
                    accountServerClient.getJsonMapper()));
        }
    }

    public String getMainAccountServerHost() {
        return this.accountServerClient.getHost();
    }

    public void setSuppressInfoLogging(boolean suppressInfoLogging) {
        this.suppressInfoLogging = suppressInfoLogging;
    }

    public AccountManager getAccountManager() {
        // A new AccountManager is built on each call, from the same client, error manager and
        // string resources.
        return new AccountManager(this.accountServerClient, this.errorManager, this.strRes);
    }

    /**
     * Looks the account up by name and password on the account server and saves the storage host
     * it reports. It then calls get with the account id and encryption key. An empty result means
     * the account server found no match. A client that is already cached wins over the host just
     * saved.
     */
    public java.util.Optional<StorageServer> find(String groupName, String accountName, String password, String encryptionKey) throws StoragePlatformException, IOException {
        Optional<AccountHandle> handleOptional = this.accountServer.find(groupName, accountName, password, encryptionKey);
        if (handleOptional.isPresent()) {
            AccountHandle accountHandle = handleOptional.get();
            this.saveStorageServerAddress(accountHandle.getStorageServer());
            AccountCredentials credentials = new AccountCredentials(accountHandle.getId(), encryptionKey);
            StorageServer storageServer = this.get(credentials);
            return java.util.Optional.of(storageServer);
        } else {
            return java.util.Optional.empty();
        }
    }

    public java.util.Optional<StorageServer> find(String groupName, String accountName, String password, String encryptionKey, TelemetrySession telemetrySession) throws StoragePlatformException, IOException {
        return find(groupName, accountName, password, encryptionKey);
    }

    /**
     * The same look-up as the three-argument form, with no cancellation.
     */
    public StorageServer get(AccountCredentials accountCredentials) throws StoragePlatformException, IOException {
        RetryManager disabled = RetryManager.disabled();
        return this.get(accountCredentials, disabled, CancellationToken.DISABLED);
    }

    /**
     * As the three-argument form, recording the look-up as an event of the caller's telemetry session.
     */
    public StorageServer get(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken,
            TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        StorageServer storageServer = this.get(accountCredentials, retryManager, cancellationToken);
        telemetrySession.trackEvent("StoragePlatform.get");
        return storageServer;
    }

    /**
     * Loads the account settings through an AccountSettingsRetriever. It starts from the usual
     * storage client, and the retriever may switch it to the host the account server reports. The
     * method then writes the settings key to the keyring, saves the host that was finally used,
     * posts the event and builds the StorageServer.
     */
    public StorageServer get(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {
        // A local class so that the client field can be replaced inside getStorageServerFromAS and
        // still be read after retrieval.
        abstract class RetrieverServices implements AccountSettingsRetriever.StoragePlatformServices {
            StoragePlatformClient storageServerClient;

            public RetrieverServices(StoragePlatformClient storageServerClient) {
                this.storageServerClient = storageServerClient;
            }

        }

        // Messages the retriever passes back are logged at warn level, with the exception attached
        // when one is given.
        AccountSettingsRetriever accountSettingsRetriever = new AccountSettingsRetriever((message, optionalException) -> {
            if (optionalException.isPresent()) {
                LOGGER.warn(message, optionalException.get());
            } else {
                LOGGER.warn(message);
            }
        }, 1);

        // The starting client is the cached one, or one built from the saved host, or from the
        // account server's answer.
        RetrieverServices services = new RetrieverServices(this.getStorageServerClient(accountCredentials)) {
            // Passes the retriever's warn-level logger to getFromSS instead of the default
            // error-level one.
            public Account getAccountSettings(BiConsumer<String, java.util.Optional<Exception>> logMessage) throws IOException, StoragePlatformException {
                return StoragePlatform.this.getFromSS(accountCredentials, this.storageServerClient, retryManager, cancellationToken, logMessage);
            }

            public void getStorageServerFromAS() throws IOException, StoragePlatformException {
                AccountHandle accountHandle = StoragePlatform.this.getAccountHandleOnAccountServer(accountCredentials);
                String storageServerUrlFromAS = accountHandle.getStorageServer();
                // Only the local field changes here; the settings and the cached client are not
                // updated by this step.
                this.storageServerClient = StoragePlatform.this.constructStoragePlatformClient(storageServerUrlFromAS,StoragePlatform.this.accountServerClient.getUserAgent(),StoragePlatform.this.accountServerClient.getConnectionService(),StoragePlatform.this.accountServerClient.getJsonMapper());
            }
        };
        Account account = accountSettingsRetriever.getAccountSettings(services);
        // If the keyring write throws, the host is not saved and no event is posted.
        this.keyringWriter.writeSettingsKey(account.getSettingKey());
        // The host is read from whichever client the retriever last used.
        String storageServerHost = services.storageServerClient.getHost();
        account.setStorageServer(storageServerHost);
        this.saveStorageServerAddress(storageServerHost);
        postAccountReceived(account, accountCredentials);

        return new StorageServer(account, this.accountServerClient, services.storageServerClient, this.errorManager, this.strRes);
    }

    /**
     * Skips the saved setting and the cached client. It always uses the alternate URL or the
     * account server's answer, and the new client then replaces the cached one.
     */
    public StorageServer resolve(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken) throws StoragePlatformException, IOException {
        String storageServerUrlFromAS = alternateBaseUrl.isPresent() ? alternateBaseUrl.get()
                : this.getAccountHandleOnAccountServer(accountCredentials).getStorageServer();
        return this.getStorageServerFromAccountServer(accountCredentials, retryManager, cancellationToken, storageServerUrlFromAS);
    }

    /**
     * Builds a new client each time; it copies the user agent, connection service and JSON mapper
     * the caller passes in.
     */
    private StoragePlatformClient constructStoragePlatformClient(String storageServerUrl, ClientUserAgent clientUserAgent, ConnectionService connectionService, ObjectMapper jsonMapper) {
        StoragePlatformEndPoint storagePlatformEndPoint = new StoragePlatformEndPoint(storageServerUrl);
        return new StoragePlatformClient(clientUserAgent, storagePlatformEndPoint, connectionService, jsonMapper);
    }

    /**
     * Only an IOException from the main server leads to the slaves, tried in list order; the first
     * to answer wins. A StoragePlatformException, whether from the main server or from a slave,
     * propagates at once. Each slave's IOException is added as suppressed to the main one, which
     * is rethrown if all fail, or thrown as it is when there are no slaves.
     */
    private AccountHandle getAccountHandleOnAccountServer(AccountCredentials accountCredentials) throws IOException, StoragePlatformException {
        try {
            return this.accountServer.get(accountCredentials);
        } catch (IOException ex) {
            for (AccountServerClient slave : slaveServers) {
                try {
                    return new AccountServer(slave, this.errorManager, this.strRes).get(accountCredentials);
                } catch (IOException slaveEx) {
                    ex.addSuppressed(slaveEx);
                }
            }
            throw ex;
        }
    }

    private void postAccountReceived(Account account, AccountCredentials accountCredentials) {
        if (eventBus != null) {
            eventBus.post(new AccountReceivedEvent(account, accountCredentials));
        }
    }

    /**
     * Nothing is saved while an alternate URL is set, so that host never reaches the settings. The
     * comparison ignores case, so a saved "HOST" and a new "host" cause no write.
     */
    private void saveStorageServerAddress(String host) {
        if (alternateBaseUrl.isPresent()) {
            return;
        }
        if (!host.equalsIgnoreCase(STORAGE_SERVER_ADDRESS.getValue(this.settings))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Storing StorageServer address: " + host);
            }

            STORAGE_SERVER_ADDRESS.setValue(this.settings, host);
        }
    }

    /**
     * On the first call the client is cached, so later calls keep using it even if the saved
     * setting changes.
     */
    private StoragePlatformClient getStorageServerClient(AccountCredentials accountCredentials) throws IOException, StoragePlatformException {
        if (this.storageServer.isPresent()) {
            return this.storageServer.get();
        } else {
            String storageServerAddress = STORAGE_SERVER_ADDRESS.getValue(this.settings);
            if (Strings.isNullOrEmpty(storageServerAddress)) {
                AccountHandle accountHandle = this.getAccountHandleOnAccountServer(accountCredentials);
                storageServerAddress = accountHandle.getStorageServer();
                this.saveStorageServerAddress(storageServerAddress);
            }
            StoragePlatformClient storageServerClient = this.constructStoragePlatformClient(storageServerAddress,this.accountServerClient.getUserAgent(),this.accountServerClient.getConnectionService(),this.accountServerClient.getJsonMapper());
            this.storageServer = Optional.of(storageServerClient);
            return storageServerClient;
        }
    }

    /**
     * Unlike get, this path does not write the settings key to the keyring; errors are logged at
     * error level.
     */
    private StorageServer getStorageServerFromAccountServer(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken, String storageServerUrlFromAS) throws StoragePlatformException, IOException {
        StoragePlatformClient storageServerClient = this.constructStoragePlatformClient(storageServerUrlFromAS, this.accountServerClient.getUserAgent(), this.accountServerClient.getConnectionService(), this.accountServerClient.getJsonMapper());
        Account account = this.getFromSS(accountCredentials, storageServerClient, retryManager, cancellationToken);
        account.setStorageServer(storageServerClient.getHost());
        this.saveStorageServerAddress(storageServerClient.getHost());
        this.storageServer = Optional.of(storageServerClient);
        postAccountReceived(account, accountCredentials);
        return new StorageServer(account, this.accountServerClient, this.storageServer.get(), this.errorManager, this.strRes);
    }

    private Account getFromSS(AccountCredentials credentials, StoragePlatformClient client, RetryManager retryManager, CancellationToken cancellationToken) throws StoragePlatformException, IOException {
        // The default logger for getFromSS, used by resolve, reports at error level.
        return this.getFromSS(credentials, client, retryManager, cancellationToken, (message, optionalException) -> {
            if (optionalException.isPresent()) {
                LOGGER.error(message, optionalException.get());
            } else {
                LOGGER.error(message);
            }

        });
    }

    private Account getFromSS(AccountCredentials credentials, StoragePlatformClient client, RetryManager retryManager, CancellationToken cancellationToken, BiConsumer<String, java.util.Optional<Exception>> logMessage) throws StoragePlatformException, IOException {
        if (!this.suppressInfoLogging) {
            // The key depends on the proxy: proxy set and bypassed, proxy set, or no proxy. The
            // host is argument {0} and the proxy {1}; MessageFormat ignores arguments the pattern
            // does not use.
            String pattern = this.strRes.getString(client.isProxyConfigured() ? (client.isProxyBypassed() ? "retrieving.account.settings.from.storageserver.0.bypassing.proxy" : "retrieving.account.settings.from.storageserver.0.1") : "retrieving.account.settings.from.storageserver.0");
            LOGGER.info(MessageFormat.format(pattern, client.getHost(), client.getProxy()));
        }

        ContentResponse response;
        try {
            // The lambda builds a fresh GET on each attempt, as a SendRequestFunction; the key and
            // host are passed in for the failure message.
            response = RequestUtils.sendRequestWithRetries(() -> {
                return client.GET("/client/account", credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
            }, 0, retryManager, this.errorManager, cancellationToken, this.strRes, "could.retrieve.account.settings.from.storageserver.0", client.getHost());

        } catch (IOException | StoragePlatformException ex) {
            String pattern = this.strRes.getString(client.isProxyConfigured() ? (client.isProxyBypassed() ? "could.retrieve.account.settings.from.storageserver.0.bypassing.proxy" : "could.retrieve.account.settings.from.storageserver.0.1") : "could.retrieve.account.settings.from.storageserver.0");
            logMessage.accept(MessageFormat.format(pattern, client.getHost(), client.getProxy()), java.util.Optional.of(ex));
            throw ex;
        }

        int status = response.getStatus();
        if (status == 200) {
            try {
                return client.parseJsonEntity(response, Account.class);
            } catch (IOException ex) {
                String pattern = this.strRes.getString(client.isProxyConfigured() ? (client.isProxyBypassed() ? "could.not.determine.storageserver.from.accountserver.0.bypassing.proxy" : "could.not.determine.storageserver.from.accountserver.0.1") : "could.not.determine.storageserver.from.accountserver.0");
                LOGGER.error(MessageFormat.format(pattern, client.getHost(), client.getProxy()), ex);
                throw ex;
            }
        } else if (status == 404) {
            // Here the account id is {0}, the host {1} and the proxy {2}.
            String pattern = this.strRes.getString(client.isProxyConfigured() ? (client.isProxyBypassed() ? "backup.account.0.not.found.on.1.bypassing.proxy" : "backup.account.0.not.found.on.1.2") : "backup.account.0.not.found.on.1");
            logMessage.accept(MessageFormat.format(pattern, credentials.getAccountId(), client.getHost(), client.getProxy()), java.util.Optional.empty());
            throw new AccountNotFoundException(this.strRes, credentials.getAccountId());
        } else {
            String pattern = this.strRes.getString(client.isProxyConfigured() ? (client.isProxyBypassed() ? "could.not.determine.storageserver.from.accountserver.0.bypassing.proxy" : "could.not.determine.storageserver.from.accountserver.0.1") : "could.not.determine.storageserver.from.accountserver.0");
            logMessage.accept(MessageFormat.format(pattern, client.getHost(), client.getProxy()), java.util.Optional.empty());
            // Every status other than 200 and 404 goes to ErrorManager, after a message is logged
            // without an exception.
            throw this.errorManager.resolve(status, response);
        }
    }
}
