/*
 * Returns the provider list it was given, unchanged. Win32VssClient.getProviderModel passes an
 * ImmutableList, so callers cannot modify it.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;

import java.util.Collection;
import java.util.List;

class Win32VssProviderModel implements VssProviderModel {
    private final List<VssProvider> providers;

    Win32VssProviderModel(List<VssProvider> providers) {
        this.providers = providers;
    }

    @Override
    public Collection<VssProvider> getProviders() {
        return providers;
    }
}
