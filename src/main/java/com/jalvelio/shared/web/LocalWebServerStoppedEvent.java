package com.jalvelio.shared.web;

/**
 * Posted on the event bus when the agent's local web server at the address begins to stop.
 */
public final class LocalWebServerStoppedEvent {

    private final WebServerAddress address;

    public LocalWebServerStoppedEvent(WebServerAddress address) {
        this.address = address;
    }

    public WebServerAddress getAddress() {
        return address;
    }
}
