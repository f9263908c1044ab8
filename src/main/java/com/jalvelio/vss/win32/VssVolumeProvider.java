/*
 * Chooses the VSS provider for a volume and lists the providers available; DISABLED never picks a
 * provider and lists none, so VssUtils falls back to the default provider.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/* VssVolumeProvider.java - interface for Methods to get vssProvider for volume
 * 
 *
 */
public interface VssVolumeProvider
{
    public static final VssVolumeProvider DISABLED = new VssVolumeProvider()
    {

        @Override
        public Optional<VssProvider> get(String volumeName, String volumeID) {return Optional.empty();}

        @Override
        public Collection<VssProvider> getAvailableProviders() {return Collections.emptySet();}
    };

    /**
     * VssUtils passes the mount's full path as the first argument and the looked-up volume name as
     * the second.
     */
    Optional<VssProvider> get(String volumeName, String volumeID);

    Collection<VssProvider> getAvailableProviders();
}
