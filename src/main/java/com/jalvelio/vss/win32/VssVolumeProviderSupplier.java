/*
 * Builds a VssVolumeProvider from a provider model; DISABLED ignores the model and returns
 * VssVolumeProvider.DISABLED.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssProviderModel;

/* VssVolumeProviderSupplier.java - interface for Class that provides VssVolumeProvider
 * 
 *
 */
public interface VssVolumeProviderSupplier
{
    public static final VssVolumeProviderSupplier DISABLED = (vssProviderModel) -> {
        return VssVolumeProvider.DISABLED;
    };

    VssVolumeProvider create(VssProviderModel vssProviderModel);
}
