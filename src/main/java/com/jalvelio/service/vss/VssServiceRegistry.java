/*
 * Collects VSS services and customizers in the order they are registered, then builds snapshots on
 * demand. For each registered service it makes a backup or size service from the customizers that
 * report themselves enabled at that moment. The two plain lists are shared by every register and
 * snapshot call.
 */
package com.jalvelio.service.vss;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.util.List;

public class VssServiceRegistry
{

    private final List<VssService> vssServices = Lists.newArrayList();
    private final List<VssServiceCustomizer> vssConfigurators = Lists.newArrayList();

    public void register(final VssServiceCustomizer configurator)
    {
        checkNotNull(configurator, "configurator");

        vssConfigurators.add(configurator);
    }

    public void register(final VssService vssService)
    {
        checkNotNull(vssService, "service");

        vssServices.add(vssService);
    }

    /**
     * Calls isEnabled afresh each time it runs, so a customizer switched on or off between
     * snapshots is picked up. Each service being mapped gets its own newly filtered list.
     */
    private List<VssServiceCustomizer> getConfigurators()
    {
        return vssConfigurators.stream()
                .filter(VssServiceCustomizer::isEnabled)
                .collect(toList());
    }

    /**
     * Returns one result per registered service, in registration order. With no services
     * registered, the result is an empty list.
     */
    public List<VssBackupService> snapBackupServices(final SettingStore settingStore)
    {
        return vssServices.stream()
                .map(vssService -> vssService.snapForBackup(getConfigurators(), settingStore))
                .collect(toList());
    }

    public List<VssSizeService> snapSizeServices()
    {
        return vssServices.stream()
                .map(vssService -> vssService.snapForSize(getConfigurators()))
                .collect(toList());
    }
}
