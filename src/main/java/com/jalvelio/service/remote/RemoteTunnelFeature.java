package com.jalvelio.service.remote;

import com.jalvelio.common.feature.Feature;

/**
 * Remote management of this agent through the platform's tunnel.
 */
public interface RemoteTunnelFeature extends Feature {

    /** Whether the account may use remote management. */
    boolean isLicensed();
}
