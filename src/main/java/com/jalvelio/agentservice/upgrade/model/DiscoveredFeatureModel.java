package com.jalvelio.agentservice.upgrade.model;

import java.util.List;

/**
 * Facts of the installation that an upgrade carries over: the answer of {@code GET /upgrade}.
 */
public class DiscoveredFeatureModel {

    private final String operatingSystem;
    private final String edition;
    private final List<String> plugins;

    public DiscoveredFeatureModel(String operatingSystem, String edition, List<String> plugins) {
        this.operatingSystem = operatingSystem;
        this.edition = edition;
        this.plugins = plugins;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getEdition() {
        return edition;
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
