package com.jalvelio.shared.web;

/**
 * Posted on the event bus when the agent's local web server has started at the address.
 */
public final class LocalWebServerStartedEvent {

    private final WebServerAddress address;

    public LocalWebServerStartedEvent(WebServerAddress address) {
        this.address = address;
    }

    public WebServerAddress getAddress() {
        return address;
    }
}
