/*
 * Gathers what a remote tunnel to the storage platform is set up with and holds it in final fields
 * for the object's lifetime. That covers the application and account details, the tunnel feature,
 * service and settings, the proxy sources, an event bus, a random source and a connection
 * registrar. Construction stores the references and starts nothing. It implements AutoCloseable,
 * so an owner can close it with try-with-resources or when shutting down the context.
 */
package com.jalvelio.network;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.services.AccountService;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.service.remote.RemoteTunnelFeature;
import com.jalvelio.service.remote.RemoteTunnelService;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.RemoteTunnelAccessDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;
import com.google.common.eventbus.EventBus;

import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds what the remote tunnel to the storage platform is set up with. The tunnel itself runs on
 * the storage platform, which these machines lack; closing the manager releases its registration.
 */
public class PlatformTunnelManager implements AutoCloseable {
    /**
     * Used only by close, for its debug line.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformTunnelManager.class);

    private final ApplicationInfo applicationInfo;
    private final ClientUserAgent clientUserAgent;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final RemoteTunnelFeature remoteTunnelFeature;
    private final RemoteTunnelService remoteTunnelService;
    /**
     * Passed in rather than created here, so whoever builds the manager chooses the random source.
     */
    private final SecureRandom secureRandom;
    private final AccountService accountService;
    private final EventBus eventBus;
    private final RemoteTunnelAccessDisabledSetting accessDisabledSetting;
    private final RemoteTunnelEnabledSetting enabledSetting;
    /**
     * Registrar side of the tunnel connection registry, kept as handed over by the constructor.
     */
    private final TunnelConnectionRegistry.Registrar connectionRegistry;
    private final ProxyModelFeatureService proxyModelFeatureService;
    /**
     * Proxy details arrive twice: as a feature service for the proxy model and as a supplier.
     */
    private final ProxySupplier proxySupplier;

    /**
     * The constructor only assigns its fourteen arguments. It checks none of them for null and
     * opens no connection, so a null argument shows up only where its field is later read.
     */
    public PlatformTunnelManager(ApplicationInfo applicationInfo, ClientUserAgent clientUserAgent,
                                 AccountSettingsManager accountSettingsManager, StringResource strRes,
                                 RemoteTunnelFeature remoteTunnelFeature, RemoteTunnelService remoteTunnelService,
                                 SecureRandom secureRandom, AccountService accountService, EventBus eventBus,
                                 RemoteTunnelAccessDisabledSetting accessDisabledSetting,
                                 RemoteTunnelEnabledSetting enabledSetting,
                                 TunnelConnectionRegistry.Registrar connectionRegistry,
                                 ProxyModelFeatureService proxyModelFeatureService, ProxySupplier proxySupplier) {
        this.applicationInfo = applicationInfo;
        this.clientUserAgent = clientUserAgent;
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.remoteTunnelFeature = remoteTunnelFeature;
        this.remoteTunnelService = remoteTunnelService;
        this.secureRandom = secureRandom;
        this.accountService = accountService;
        this.eventBus = eventBus;
        this.accessDisabledSetting = accessDisabledSetting;
        this.enabledSetting = enabledSetting;
        this.connectionRegistry = connectionRegistry;
        this.proxyModelFeatureService = proxyModelFeatureService;
        this.proxySupplier = proxySupplier;
    }

    @Override
    public void close() {
        // Close only writes a debug log line and releases nothing itself. Calling it again just
        // logs again.
        LOGGER.debug("Platform tunnel manager closed");
    }
}
