/*
 * Returns the account server URL from the SSL_SERVER property and fails fast if the properties or
 * that entry are missing.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Preconditions;

import java.util.Properties;

public class StoragePlatformUrlProvider {
    private final PropertyStore store;

    StoragePlatformUrlProvider(PropertyStore store) {
        this.store = store;
    }

    public String get() {
        Properties properties = store.getProperties();
        Preconditions.checkNotNull(properties, "properties");

        String accountServerUrl = properties.getProperty("SSL_SERVER");
        // checkNotNull throws NullPointerException with this label, so an absent key fails here
        // and never reaches a caller as null.
        Preconditions.checkNotNull(accountServerUrl, "accountServerUrl");

        return accountServerUrl;
    }
}
