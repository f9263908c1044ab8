package com.jalvelio.vss;

/**
 * Reads the provider list of a client opened only for that, and closes it.
 */
public final class VssProviderUtil {

    private VssProviderUtil() {
    }

    public static VssProviderModel getVssProviders(VssClient client) {
        try (VssClient vssClient = client) {
            return vssClient.getProviderModel();
        }
    }
}
