package com.jalvelio.vss;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The restore services of all applications, as registered with the service.
 */
public class RestoreVssComponentServiceRegistry {
    private final List<RestoreVssComponentService> services;

    public RestoreVssComponentServiceRegistry(List<RestoreVssComponentService> services) {
        this.services = services;
    }

    /**
     * The services registered so far; the list may still grow while the service starts.
     */
    public List<RestoreVssComponentService> getServices() {
        return ImmutableList.copyOf(services);
    }
}
