/*
 * Has the same simple name as its shared superclass, which is why that class is fully qualified;
 * the default is a fixed string, not a supplier.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;

public abstract class SnapshotImportPathSetting extends com.jalvelio.shared.settings.SnapshotImportPathSetting {
    public SnapshotImportPathSetting(final String key,
                                     final String defaultValue) {
        super(key, defaultValue);
    }
}
