package com.jalvelio.ui.wizard.account.proxy;

/**
 * Posted to close the proxy settings dialog.
 */
public class UiProxyCloseEvent {
}
