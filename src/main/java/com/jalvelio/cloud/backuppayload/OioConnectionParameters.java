/*
 * An immutable holder for the socket read timeout in milliseconds and for the preferred and
 * largest frame sizes of payload connections. The constructor stores all three values as given,
 * without range checks, and they never change afterwards.
 */
package com.jalvelio.cloud.backuppayload;

/**
 * Socket settings of the payload connections: read timeout and frame sizes.
 */
public class OioConnectionParameters {
    private final int socketReadTimeoutInMillis;
    private final int preferredFrameSize;
    private final int maxFrameSize;

    public OioConnectionParameters(int socketReadTimeoutInMillis, int preferredFrameSize, int maxFrameSize) {
        this.socketReadTimeoutInMillis = socketReadTimeoutInMillis;
        this.preferredFrameSize = preferredFrameSize;
        this.maxFrameSize = maxFrameSize;
    }

    public int getSocketReadTimeoutInMillis() {
        return socketReadTimeoutInMillis;
    }

    public int getPreferredFrameSize() {
        return preferredFrameSize;
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }
}
