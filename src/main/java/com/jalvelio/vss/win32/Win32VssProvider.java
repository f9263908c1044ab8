/*
 * Holds one provider's id, type, name and version. Win32VssClient.getProviderModel builds one per
 * enumerated provider, reading each property before that provider's native properties are closed.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssProvider;

import java.util.UUID;

/**
 * A provider as VSS reports it (VSS_PROVIDER_PROP).
 */
class Win32VssProvider implements VssProvider {
    private final UUID id;
    private final int type;
    private final String name;
    private final String version;

    Win32VssProvider(UUID id, int type, String name, String version) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.version = version;
    }

    @Override
    public UUID getId() {
        return id;
    }

    /**
     * The VSS_PROVIDER_TYPE value.
     */
    int getType() {
        // Package-private and outside VssProvider, so only code in this package can read the type.
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
