package com.jalvelio.service.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.service.account.ConnectionSettings;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Finds the backup account on the storage platform and checks that it may be used.
 */
@FunctionalInterface
public interface BackupAccountResolver {

    Result resolve() throws IOException, StoragePlatformException, BackupAccountCheckException;

    /**
     * Where the backup account's connection settings are kept. The getters of the credentials and
     * connection settings throw the unchecked AccountRequiredException while no account is set up.
     */
    interface AccountStore {
        AccountCredentials getCredentials();

        ConnectionSettings getConnectionSettings();

        boolean isAccountConfigured();

        Optional<UUID> getAccountId();

        void setProfile(Map<String, Object> profile) throws IOException;

        void setPassword(String newPassword);

        /**
         * Saves what the platform reported for the account: its limits, licences and profile.
         */
        void saveOnAccountUpdated(Account account);

        void saveOnAccountServerChanged(Account account, String accountServer);
    }

    /**
     * The account, its credentials and the platform and storage server it was found on.
     */
    class Result {
        private final AccountCredentials credentials;
        private final Account account;
        private final StoragePlatform storagePlatform;
        private final StorageServer storageServer;
        private final boolean alternateServerUsed;

        public Result(AccountCredentials credentials, StoragePlatform storagePlatform, StorageServer storageServer,
                      Account account, boolean alternateServerUsed) {
            this.credentials = credentials;
            this.account = account;
            this.storagePlatform = storagePlatform;
            this.storageServer = storageServer;
            this.alternateServerUsed = alternateServerUsed;
        }

        public AccountCredentials getCredentials() {
            return credentials;
        }

        public Account getAccount() {
            return account;
        }

        public StoragePlatform getStoragePlatform() {
            return storagePlatform;
        }

        public StorageServer getStorageServer() {
            return storageServer;
        }

        /**
         * Whether the storage server is an alternate one rather than the account's own.
         */
        public boolean getAlternateServerUsed() {
            return alternateServerUsed;
        }
    }
}
