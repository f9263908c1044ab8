package com.jalvelio.ui.wizard;

import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelRestEndPoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The proxy settings a wizard run works on: loaded from the service when the wizard starts, then
 * shared by the wizard's pages and its proxy dialog.
 */
@Component
public class WizardUiProxyModelContext implements UiProxyModelContext {
    private final UiProxyModelRestEndPoint restEndPoint;
    private ProxyModel proxyModel;

    @Autowired
    WizardUiProxyModelContext(UiProxyModelRestEndPoint restEndPoint) {
        this.restEndPoint = restEndPoint;
    }

    /** Reads the settings from the service afresh; later proxyModel calls return them. */
    public ProxyModel loadFromSource() {
        proxyModel = restEndPoint.get();
        return proxyModel;
    }

    @Override
    public ProxyModel proxyModel() {
        if (proxyModel == null) {
            return loadFromSource();
        }
        return proxyModel;
    }
}
