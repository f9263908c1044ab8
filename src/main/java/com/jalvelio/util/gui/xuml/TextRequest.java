package com.jalvelio.util.gui.xuml;

import java.awt.Component;

/**
 * A text request fired by a component of a form, with the answer once it has come.
 */
public class TextRequest {
    private final Component source;
    private final String request;
    private final TextResponseListenerI listener;
    private volatile String response;

    public TextRequest(Component source, String request, TextResponseListenerI listener) {
        this.source = source;
        this.request = request;
        this.listener = listener;
    }

    public Component getSource() {
        return source;
    }

    public String getRequest() {
        return request;
    }

    public TextResponseListenerI getListener() {
        return listener;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
