package com.jalvelio.service.account;

import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.cloud.StoragePlatformProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds resolvers of the backup account. The account settings are read when a resolver runs, so
 * a resolver follows account changes made after it was built.
 */
@Component
public class BackupAccountResolverFactory {
    private final AccountSettingsManager accountSettingsManager;
    private final BackupAccountResolver.AccountStore accountStore;
    private final StoragePlatformProvider storagePlatformProvider;

    @Autowired
    public BackupAccountResolverFactory(AccountSettingsManager accountSettingsManager,
                                        BackupAccountResolver.AccountStore accountStore,
                                        StoragePlatformProvider storagePlatformProvider) {
        this.accountSettingsManager = accountSettingsManager;
        this.accountStore = accountStore;
        this.storagePlatformProvider = storagePlatformProvider;
    }

    public Builder builder() {
        return new Builder();
    }

    /**
     * Without further settings a resolver makes no retries, cannot be cancelled, accepts a disabled
     * account and answers a missing account with the account store's AccountRequiredException.
     */
    public class Builder {
        private CancellationToken cancellationToken = CancellationToken.DISABLED;
        private RetryManager retryManager = RetryManager.disabled();
        private BackupAccountEnabledCheck accountEnabledCheck = BackupAccountEnabledCheck.disabled();
        private Optional<BackupAccountRequiredCheck> accountRequiredCheck = Optional.empty();
        private Optional<String> alternateServer = Optional.empty();
        private boolean validate;

        private Builder() {
        }

        public Builder cancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
            return this;
        }

        public Builder retryManager(RetryManager retryManager) {
            this.retryManager = Preconditions.checkNotNull(retryManager, "retryManager");
            return this;
        }

        public Builder accountEnabledCheck(BackupAccountEnabledCheck accountEnabledCheck) {
            this.accountEnabledCheck = Preconditions.checkNotNull(accountEnabledCheck, "accountEnabledCheck");
            return this;
        }

        public Builder accountRequiredCheck(BackupAccountRequiredCheck accountRequiredCheck) {
            this.accountRequiredCheck = Optional.of(accountRequiredCheck);
            return this;
        }

        /**
         * A storage server to use instead of the account's own; empty for the account's own.
         */
        public Builder alternateServer(Optional<String> alternateServer) {
            this.alternateServer = Preconditions.checkNotNull(alternateServer, "alternateServer");
            return this;
        }

        /**
         * When set, the storage server is looked up afresh on the account server instead of being
         * taken from the stored address.
         */
        public Builder validate(boolean validate) {
            this.validate = validate;
            return this;
        }

        public BackupAccountResolver build() {
            // The settings are captured now, so later builder calls do not change this resolver.
            final CancellationToken token = cancellationToken;
            final RetryManager retries = retryManager;
            final BackupAccountEnabledCheck enabledCheck = accountEnabledCheck;
            final Optional<BackupAccountRequiredCheck> requiredCheck = accountRequiredCheck;
            final Optional<String> server = alternateServer;
            final boolean fresh = validate;
            return () -> {
                AccountCredentials credentials = requiredCheck.isPresent()
                        ? requiredCheck.get().check()
                        : accountStore.getCredentials();
                SettingStore settingStore = accountSettingsManager.getSettingStore();
                StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore, server);
                StorageServer storageServer = fresh
                        ? storagePlatform.resolve(credentials, retries, token)
                        : storagePlatform.get(credentials, retries, token);
                Account account = storageServer.getAccount();
                enabledCheck.check(account);
                // Limits, licences and profile follow what the platform reports for the account.
                if (accountStore.isAccountConfigured()) {
                    accountStore.saveOnAccountUpdated(account);
                }
                return new BackupAccountResolver.Result(credentials, storagePlatform, storageServer, account,
                        server.isPresent());
            };
        }
    }
}
