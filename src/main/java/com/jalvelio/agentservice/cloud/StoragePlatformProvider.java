/*
 * Assembles StoragePlatform instances for a setting store. Each platform gets one
 * AccountServerClient for the main account server URL and one for every slave URL that
 * SlaveAccountUrlProvider returns for those settings. Most overloads use the shared connection
 * service. createAccountConnection together with getForAccountConnection instead builds a platform
 * over a dedicated connection tied to one ProxyModel. Every client reads its user agent from the
 * same settings that are passed to the platform.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.AccountServerClient;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.SlaveAccountUrlProvider;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StoragePlatformProvider implements com.jalvelio.service.cloud.StoragePlatformProvider {
    private final ClientUserAgentProvider userAgentProvider;
    private final StoragePlatformUrlProvider accountServerUrlProvider;
    private final ConnectionServiceProvider connectionServiceProvider;
    private final ObjectMapper jsonMapper;
    private final StringResource strRes;
    private final ErrorManager errorManager;
    private final KeyringWriter keyringWriter;
    private final FileService fileService;
    /**
     * Given to platforms built on the shared connection. getForAccountConnection replaces it with
     * a throwing supplier.
     */
    private final ProxySupplier proxySupplier;
    private final SyncTokenService syncTokenService;
    private final SlaveAccountUrlProvider slaveAccountUrlProvider;
    private final EventBus eventBus;
    private final RequestManager requestManager;

    @Autowired
    StoragePlatformProvider(ObjectMapper objectMapper, ClientUserAgentProvider userAgentProvider, StoragePlatformUrlProvider accountServerUrlProvider, ConnectionServiceProvider connectionServiceProvider, StringResource strRes, ErrorManager errorManager, KeyringWriter keyringWriter, FileService fileService, ProxySupplier proxySupplier, SyncTokenService syncTokenService, SlaveAccountUrlProvider slaveAccountUrlProvider, EventBus eventBus, RequestManager requestManager) {
        this.userAgentProvider = userAgentProvider;
        this.accountServerUrlProvider = accountServerUrlProvider;
        this.connectionServiceProvider = connectionServiceProvider;
        // strRes is the only dependency that is null-checked here, so a missing one fails at
        // construction instead of on first use.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.jsonMapper = objectMapper;
        this.errorManager = errorManager;
        this.keyringWriter = keyringWriter;
        this.fileService = fileService;
        this.proxySupplier = proxySupplier;
        this.syncTokenService = syncTokenService;
        this.slaveAccountUrlProvider = slaveAccountUrlProvider;
        this.eventBus = eventBus;
        this.requestManager = requestManager;
    }

    /**
     * Reads the URL again on every call, so a change in the underlying properties shows up
     * immediately.
     */
    public String getAccountServerUrl() {
        return accountServerUrlProvider.get();
    }

    /**
     * Uses the configured account server URL and no alternate base URL.
     */
    public StoragePlatform get(SettingStore settings) {
        return get(settings, accountServerUrlProvider.get());
    }

    public StoragePlatform get(SettingStore settings, String accountServerUrl) {
        // Every client of this platform shares one connection service, which is the same instance
        // that other shared-path platforms use.
        ConnectionService connectionService = connectionServiceProvider.getSharedInstance();
        AccountServerClient accountServerClient = getAccountServerClient(accountServerUrl, settings, connectionService);
        // Each slave URL gets its own AccountServerClient built over the same connection and
        // settings as the main client. An empty slave list gives a platform with no slave clients.
        List<AccountServerClient> slaveServers = slaveAccountUrlProvider.get(settings).stream().map(server -> getAccountServerClient(server, settings, connectionService)).collect(Collectors.toList());

        return new StoragePlatform(accountServerClient, slaveServers, errorManager, strRes, settings, keyringWriter, Optional.empty(), fileService, proxySupplier, syncTokenService, connectionService, jsonMapper, userAgentProvider.get(settings), requestManager, eventBus);
    }

    /**
     * A dedicated connection service around the given proxy model, leaving the shared one untouched;
     * the caller closes it when the account connection is done.
     */
    public HttpClientFactory createAccountConnection(ProxyModel proxyModel) {
        // The supplier builds a new Proxy wrapper around the same model each time it is called.
        // Because Proxy equality depends only on the model, those wrappers compare equal.
        return connectionServiceProvider.create(() -> new Proxy(proxyModel));
    }

    /**
     * Uses the given connection service (see createAccountConnection) instead of the shared one.
     */
    public StoragePlatform getForAccountConnection(String accountServerUrl, SettingStore settings, ConnectionService connectionService) {
        AccountServerClient accountServerClient = getAccountServerClient(accountServerUrl, settings, connectionService);
        List<AccountServerClient> slaveServers = slaveAccountUrlProvider.get(settings).stream().map(server -> getAccountServerClient(server, settings, connectionService)).collect(Collectors.toList());

        // This lambda shadows the proxySupplier field. Any attempt by the returned platform to get
        // a proxy through it throws IllegalStateException, so proxy settings reach this platform
        // only through the given connection service.
        ProxySupplier proxySupplier = (host, port) -> {
            throw new IllegalStateException();
        };

        return new StoragePlatform(accountServerClient, slaveServers, errorManager, strRes, settings, keyringWriter, Optional.empty(), fileService, proxySupplier, syncTokenService, connectionService, jsonMapper, userAgentProvider.get(settings), requestManager, eventBus);
    }

    /**
     * Same as get(settings), except that alternateBaseUrl is passed through to the platform
     * instead of Optional.empty().
     */
    public StoragePlatform get(SettingStore settingStore, Optional<String> alternateBaseUrl) {
        ConnectionService connectionService = connectionServiceProvider.getSharedInstance();
        AccountServerClient accountServerClient = getAccountServerClient(accountServerUrlProvider.get(), settingStore, connectionService);
        List<AccountServerClient> slaveServers = slaveAccountUrlProvider.get(settingStore).stream().map(server -> getAccountServerClient(server, settingStore, connectionService)).collect(Collectors.toList());

        return new StoragePlatform(accountServerClient, slaveServers, errorManager, strRes, settingStore, keyringWriter, alternateBaseUrl, fileService, proxySupplier, syncTokenService, connectionService, this.jsonMapper, userAgentProvider.get(settingStore), requestManager, eventBus);
    }

    /**
     * The user agent is derived from settings again for every client. Main and slave clients
     * therefore agree only because they receive the same settings.
     */
    private AccountServerClient getAccountServerClient(String accountServerUrl, SettingStore settings, ConnectionService connectionService) {
        ClientUserAgent userAgent = userAgentProvider.get(settings);
        StoragePlatformEndPoint accountServerEndPoint = new StoragePlatformEndPoint(accountServerUrl);
        return new AccountServerClient(userAgent, accountServerEndPoint, connectionService, jsonMapper);
    }

}
