package com.jalvelio.ui.proxy;

import com.jalvelio.ui.proxy.UiProxyModelContext.ProxyModel;

import javax.annotation.Nonnull;

/**
 * Reads and writes the service's proxy settings.
 */
public interface UiProxyModelRestEndPoint {

    void put(@Nonnull ProxyModel model);

    ProxyModel get();
}
