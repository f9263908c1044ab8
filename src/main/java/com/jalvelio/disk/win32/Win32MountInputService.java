/*
 * Creates one Win32MountInputFactory per volume. Each factory gets that volume's security-info
 * accessibility, while the string resource and decoupled stream provider are shared.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.scan.Volume;

/**
 * Creates mount input factories, processing security info only where the volume allows access to it
 */
class Win32MountInputService implements MountInputService
{
    private final StringResource strRes;
    private final DecoupledStreamProvider decoupledStreamProvider;

    Win32MountInputService(StringResource strRes, DecoupledStreamProvider decoupledStreamProvider)
    {
        this.strRes = strRes;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    @Override
    public MountInputFactory createMountInputFactory(Volume volume)
    {
        // The security flag is read once, when the factory is created, so a factory already
        // created keeps its value.
        return new Win32MountInputFactory(strRes, volume.isSecurityInfoAccessible(), decoupledStreamProvider);
    }
}
