package com.jalvelio.util.gui.xuml;

/**
 * A form that sends text requests for its components and can be refreshed.
 */
public interface TextComponentI {
    /** Sends the request; its listener is told of the outcome. */
    void fireRequest(TextRequest request);

    /** Reloads the form's content. */
    void fireRefresh();
}
