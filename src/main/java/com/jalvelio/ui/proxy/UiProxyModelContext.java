package com.jalvelio.ui.proxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Holds the proxy settings a proxy view edits.
 */
public interface UiProxyModelContext {

    ProxyModel proxyModel();

    /**
     * The proxy settings as the UI edits them; isModified tells whether a setter changed them.
     */
    interface ProxyModel {
        UiProxyType getType();

        String getHost();

        Optional<Integer> getPort();

        int getDefaultProxyPort();

        List<String> getWhiteList();

        boolean isAuthenticationRequired();

        boolean proxyIsEnabled(UiProxyType type);

        /** Whether this model's own type enables the proxy. */
        default boolean proxyIsEnabled() {
            return proxyIsEnabled(getType());
        }

        void setProxyType(UiProxyType type);

        void setHost(String host);

        void setPort(@Nullable Integer port);

        void setUseAuth(boolean useAuth);

        void setUsername(String userName);

        void setPassword(String password);

        void setWhiteList(List<String> whiteList);

        Optional<String> getUserName();

        Optional<String> getPassword();

        boolean isDecryptionErrorPresent();

        boolean isModified();
    }
}
