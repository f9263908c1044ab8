/*
 * Abstract setting for the service package that adds nothing itself and only passes its key and
 * default supplier up to the shared VssEnabledSetting base.
 */
package com.jalvelio.service.vss;

import com.jalvelio.settings.BooleanSetting;

public abstract class VssEnabledSetting extends com.jalvelio.shared.settings.VssEnabledSetting
{

    public VssEnabledSetting(final String key, final DefaultSupplier defaultValueSupplier)
    {
        super(key, defaultValueSupplier);
    }
}
