package com.jalvelio.util.gui.xuml;

/**
 * Told when a text request has been answered or has failed.
 */
public interface TextResponseListenerI {
    void responseReceived(TextRequest request);

    void requestFailed(TextRequest request, Exception error);
}
