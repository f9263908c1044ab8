package com.jalvelio.ui.proxy;

/**
 * The kinds of proxy the UI offers: none, or an HTTP proxy.
 */
public enum UiProxyType {
    NONE, HTTP
}
