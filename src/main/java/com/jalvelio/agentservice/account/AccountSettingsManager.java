/*
 * Keeps the agent's account state in two property sets, the defaults and the connection
 * properties, and exposes them as connection settings, credentials, licences, profile and user
 * settings. An account counts as stored when the connection properties are not empty; callers that
 * need one get AccountRequiredException or AccountNotConnectedException otherwise. A cloud account
 * update runs in a fixed order: saveAccount writes limits, licences and profile, then the server
 * address goes into the defaults store, then the defaults and connection properties are merged and
 * saved. The instance registers itself on the event bus and turns AccountSettingsChangedEvent into
 * AccountChangedEvent when any key account field differs.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.cloud.AccountNotConnectedException;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.factory.UserSettingsImpl;
import com.jalvelio.agentservice.settings.UserSettingStoreAdapter;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ApplicationInsightsInfo;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.common.AccountChangedEvent;
import com.jalvelio.common.AccountLicencesFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.UnauthorizedSettingsRetrieveEvent;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.ConnectionSettings;
import com.jalvelio.service.locations.LocationSettingsService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupAccountHardLimitSetting;
import com.jalvelio.shared.settings.BackupAccountLimitSetting;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.telemetry.ApplicationInsightsLoggerSettings;
import com.talrotro.telemetry.ApplicationInsightsSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles service specific settings related to account settings.
 */
@Component
public class AccountSettingsManager
    implements com.jalvelio.service.account.AccountSettingsManager,
               SettingStoreProvider,
               LocationSettingsService,
               AccountLicencesFactory,
               BackupAccountResolver.AccountStore,
               AccountInfoProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountSettingsManager.class);

    private final StringResource strRes;
    private final ConfigPath configPath;
    private final AccountSettingsRepository repository;
    private final EventBus eventBus;
    private final UserSettingStoreAdapter settingStore;
    private final BackupAccountLimitSetting backupAccountLimitSetting;
    private final BackupAccountHardLimitSetting backupAccountHardLimitSetting;

    @Autowired
    AccountSettingsManager(
        StringResource strRes,
        ConfigPath configPath,
        AccountSettingsRepository repository,
        EventBus eventBus,
        UserSettingStoreAdapter userSettingStoreAdapter,
        BackupAccountLimitSetting backupAccountLimitSetting,
        BackupAccountHardLimitSetting backupAccountHardLimitSetting) {
        this.strRes = strRes;
        this.configPath = configPath;
        this.repository = repository;
        this.eventBus = eventBus;
        settingStore = userSettingStoreAdapter;
        this.backupAccountLimitSetting = backupAccountLimitSetting;
        this.backupAccountHardLimitSetting = backupAccountHardLimitSetting;
        // Registering here lets the @Subscribe handler below receive AccountSettingsChangedEvent
        // as soon as the bean is built.
        eventBus.register(this);
    }

    @Override
    public AccountCredentials getCredentials() throws AccountRequiredException {
        return getConnectionSettings().getCredentials();
    }

    @Override
    public ConnectionSettings getConnectionSettings() throws AccountRequiredException {
        // Empty connection properties give an empty Optional, so getCredentials and both
        // save-on-update paths fail with AccountRequiredException when no account is stored.
        return getOptionalConnectionSettings().orElseThrow(() -> new AccountRequiredException(strRes));
    }

    /**
     * Merges rather than replaces: the defaults are read again from the defaults store and
     * overlaid, and the caller chooses whether the connection properties start from the stored set
     * (update paths) or from an empty sorted set (create or reconnect).
     */
    private void saveConnectionSettings(ConnectionSettings newSettings, Properties existingConnectionProperties) {
        PropertyStore defaultsStore = PropertyStore.getDefaultsPropertyStore(configPath);
        Properties def = defaultsStore.getProperties();
        def.putAll(newSettings.toDefaultProperties());
        existingConnectionProperties.putAll(newSettings.toConnectionProperties());
        // putAll never removes a key, so without this an instrumentation key stored earlier would
        // remain after the account no longer has Application Insights settings.
        if (!newSettings.getApplicationInsightsSettings().isPresent()) {
            existingConnectionProperties.remove("ai-instrumentationKey");
        }
        // publicAccessUrl is dropped on every save, even when the new settings supplied it,
        // because the removal runs after putAll.
        if (existingConnectionProperties.containsKey("publicAccessUrl")) {
            existingConnectionProperties.remove("publicAccessUrl");
        }
        // Both sets are handed to the repository in a single call.
        repository.saveDefaultsAndConnectionProperties(def, existingConnectionProperties);
    }

    /**
     * @return is account config stored
     */
    @Override
    public boolean isAccountConfigured() {
        // Only the presence of keys is checked; their values are not validated.
        return getOptionalConnectionSettings().isPresent();
    }

    public Set<Integer> getAccountLicences() {
        Optional<ConnectionSettings> connectionSettings = getOptionalConnectionSettings();
        // With no stored account this returns an empty set, never null.
        return connectionSettings.map(ConnectionSettings::getAccountLicenses).orElseGet(Collections::emptySet);
    }

    public void setAccountLicences(Set<Integer> licences) {
        Properties settings = repository.getAccountConnectionSettings();
        // Licences are kept as one comma-joined string, e.g. {3, 7} becomes "3,7" in the set's
        // iteration order, and an empty set becomes "". Only this key changes; the other
        // connection properties are written back as read.
        settings.setProperty("accountLicences", Joiner.on(",").join(licences));
        repository.saveConnectionProperties(settings);
    }

    /**
     * The storage server is the one the last platform call used (StoragePlatform keeps it in the settings).
     */
    @Override
    public AccountDto getAccountSettings() {
        ConnectionSettings settings = getOptionalConnectionSettings().orElseThrow(AccountNotConnectedException::new);
        // An empty or missing storage server address becomes Optional.empty through emptyToNull.
        return new AccountDto(settings.getAccountName(), settings.getGroupName(), settings.getAccountServer(),
                Optional.ofNullable(Strings.emptyToNull(StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(getSettingStore()))),
                settings.isRegistered());
    }

    @Override
    public AccountInfo getAccountInfo() {
        // A new SimpleAccountInfo is built on each call from the repository and config path.
        return new SimpleAccountInfo(repository, configPath);
    }

    @Override
    public Optional<UUID> getAccountId() {
        return new SimpleAccountInfo(repository, configPath).getAccountId();
    }

    @Override
    public SettingStore getSettingStore() {
        return settingStore;
    }

    /**
     * Persists limit and profile changes made through getSettingStore.
     */
    public void saveSettingsStore() throws IOException {
        settingStore.save();
    }

    /**
     * The user settings as the framework's map of keys, read now from the user and profiled stores
     * that the setting store also keeps.
     */
    public UserSettings getUserSettings() {
        // Each call builds a fresh view over the property stores; changes reach storage only
        // through saveUserSettings.
        return new UserSettingsImpl(PropertyStore.getUserPropertyStore(configPath),
            PropertyStore.getProfiledUserPropertyStore(configPath));
    }

    public void saveUserSettings(UserSettings userSettings) throws IOException {
        userSettings.save();
    }

    /**
     * Sets and saves the profile.
     *
     * @param profile not null profile
     */
    @Override
    public void setProfile(Map<String, Object> profile) throws IOException {
        Preconditions.checkNotNull(profile, "profile");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Profile settings: {}", profile);
        }

        // Saving right after setting makes each profile change durable on its own; a save failure
        // reaches the caller as IOException.
        settingStore.setProfile(profile);
        settingStore.save();
    }

    /**
     * Stores new password.
     */
    @Override
    public void setPassword(String newPassword) {
        Properties settings = repository.getAccountConnectionSettings();
        // Only the spass key changes; every other stored connection property is written back
        // unchanged.
        settings.setProperty("spass", newPassword);
        repository.saveConnectionProperties(settings);
    }

    /**
     * Stores new encryption key.
     */
    void setEncryptionKey(String newEncryptionKey) {
        Properties settings = repository.getAccountConnectionSettings();
        // Same read-modify-write as setPassword, applied to the skey key.
        settings.setProperty("skey", newEncryptionKey);
        repository.saveConnectionProperties(settings);
    }

    private Optional<ConnectionSettings> getOptionalConnectionSettings() {
        Properties con = repository.getAccountConnectionSettings();
        // The defaults are read on every call, although only the connection set decides whether
        // settings exist.
        Properties def = PropertyStore.getDefaultsPropertyStore(configPath).getProperties();
        if (con.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(new ConnectionSettings(def, con));
        }
    }

    private ConnectionSettings connectionSettings(ConnectionSettings connectionSettings, Account account) {
        return connectionSettings(connectionSettings, account, connectionSettings.getAccountServer());
    }

    private ConnectionSettings connectionSettings(ConnectionSettings connectionSettings,
                                                  Account account,
                                                  String accountServer) {
        // Group, id, name, registration, offline flag, licences and Application Insights come from
        // the cloud account; group key, password, encryption key and dialup settings are carried
        // over from the stored settings, so an account update leaves credentials as they were.
        return new ConnectionSettings(account.getGroup(), connectionSettings.getGroupKey(), account.getId(),
                                      account.getName(), connectionSettings.getPassword(),
                                      connectionSettings.getEncryptionKey(), accountServer,
                                      connectionSettings.getDialupSettings(), account.isRegistered(),
                                      account.isAllowOfflineAS(), account.getAccountLicenses(),
                                      Optional.ofNullable(getApplicationInsightsSettings(account)));
    }

    /**
     * Returns null when the account has no Application Insights info, so the caller can wrap it
     * with Optional.ofNullable.
     */
    private ApplicationInsightsSettings getApplicationInsightsSettings(Account account) {
        if (account.getApplicationInsights().isPresent()) {
            return account.getApplicationInsights().map(this::mapApplicationInsightsSettings).orElse(null);
        }
        return null;
    }

    private ApplicationInsightsSettings mapApplicationInsightsSettings(final ApplicationInsightsInfo ai) {
        // Copies each logger entry's name and level into telemetry logger settings, keeping list
        // order.
        List<ApplicationInsightsLoggerSettings> loggerSettings = ai.getLoggerList().stream()
                .map(log -> new ApplicationInsightsLoggerSettings(log.getLogger(), log.getLevel())).collect(
                        Collectors.toList());

        return new ApplicationInsightsSettings(ai.getKey(), ai.getPlatformId(), ai.getLiveMetrics(),
                                               ai.getPerformanceCounters(), loggerSettings);
    }

    @Override
    public void saveOnAccountUpdated(Account account) {
        // saveAccount runs before getConnectionSettings, so with no stored account the limits,
        // licences and profile are already written when AccountRequiredException is thrown.
        saveAccount(account);
        // This overload keeps the account server that is already stored.
        ConnectionSettings connectionSettings = connectionSettings(getConnectionSettings(), account);
        saveAccountServerSetting(connectionSettings);
        saveConnectionSettings(connectionSettings, repository.getAccountConnectionSettings());
    }

    @Override
    public void saveOnAccountServerChanged(Account account, String accountServer) {
        saveAccount(account);
        // The given server replaces the stored one, both as the SSL_SERVER default and inside the
        // merged connection settings.
        ConnectionSettings connectionSettings = connectionSettings(getConnectionSettings(), account, accountServer);
        saveAccountServerSetting(connectionSettings);
        saveConnectionSettings(connectionSettings, repository.getAccountConnectionSettings());
    }

    /**
     * Starts from empty connection properties, so no key from a previous account survives. Without
     * an account the limits, licences and profile are left as they are.
     */
    void saveOnCreateOrReconnect(Optional<Account> account, ConnectionSettings connectionSettings) {
        account.ifPresent(this::saveAccount);
        saveAccountServerSetting(connectionSettings);
        // The defaults still merge with the stored defaults; only the connection set starts empty.
        saveConnectionSettings(connectionSettings, PropertyStore.newSortedProperties());
    }

    private void saveAccount(Account account) {
        // If setProfile fails, the limits and licences set before it stay written.
        try {
            backupAccountLimitSetting.setValueMB(settingStore, account.getLimit());
            backupAccountHardLimitSetting.setValueMB(settingStore, account.getHardLimit());
            setAccountLicences(account.getAccountLicenses());
            setProfile(account.getProfile());
        } catch (IOException ex) {
            // The IOException is logged and not rethrown, so the calling save path goes on to
            // write the server and connection settings.
            LOGGER.warn(strRes.format("could.not.save.account.settings"), ex);
        }
    }

    private void saveAccountServerSetting(ConnectionSettings connectionSettings) {
        // Each save path calls this before saveConnectionSettings, which reads the defaults store
        // again before saving.
        PropertyStore propertyStore = PropertyStore.getDefaultsPropertyStore(configPath);
        Properties properties = propertyStore.getProperties();
        properties.put("SSL_SERVER", connectionSettings.getAccountServer());
        propertyStore.setProperties(properties);
    }

    void postUnauthorizedSettingsRetrieveEvent() {
        eventBus.post(new UnauthorizedSettingsRetrieveEvent());
    }

    /**
     * Called by the event bus, which is why it can be private. Only account id, encryption key,
     * server address, licences and Application Insights settings are compared; a change to
     * password or group alone posts nothing. Example: licences going from {1} to {1, 2} with all
     * else equal posts one event carrying both sets. Objects.equals treats two null ids as equal.
     */
    @Subscribe
    @SuppressWarnings("unused")
    private void handleAccountSettingsChanged(AccountSettingsChangedEvent event) {
        ConnectionSettings oldConnectionSettings = new ConnectionSettings(event.getOldDefaultsProperties(),
                                                                          event.getOldConnectionProperties());
        String oldAccountId = oldConnectionSettings.getAccountId();
        String oldEncryptionKey = oldConnectionSettings.getEncryptionKey();
        String oldAccountServerAddress = oldConnectionSettings.getAccountServer();

        Set<Integer> oldLicenses = oldConnectionSettings.getAccountLicenses();
        Optional<ApplicationInsightsSettings> oldAppInsightsSettings = oldConnectionSettings.getApplicationInsightsSettings();

        ConnectionSettings newConnectionSettings = new ConnectionSettings(event.getNewDefaultsProperties(),
                                                                          event.getNewConnectionProperties());
        String newAccountId = newConnectionSettings.getAccountId();
        String newEncryptionKey = newConnectionSettings.getEncryptionKey();
        String newAccountServerAddress = newConnectionSettings.getAccountServer();

        Set<Integer> newLicenses = newConnectionSettings.getAccountLicenses();
        Optional<ApplicationInsightsSettings> newAppInsightsSettings = newConnectionSettings.getApplicationInsightsSettings();

        if (!Objects.equals(oldAccountId, newAccountId)
            || !Objects.equals(oldEncryptionKey, newEncryptionKey)
            || !Objects.equals(oldAccountServerAddress, newAccountServerAddress)
            || !Objects.equals(oldLicenses, newLicenses)
            || !Objects.equals(oldAppInsightsSettings, newAppInsightsSettings)) {
            eventBus.post(new AccountChangedEvent(oldAccountId,
                                                  oldEncryptionKey,
                                                  oldAccountServerAddress,
                                                  oldLicenses,
                                                  oldAppInsightsSettings,
                                                  newAccountId,
                                                  newEncryptionKey,
                                                  newAccountServerAddress,
                                                  newLicenses,
                                                  newAppInsightsSettings));
        }
    }
}
