/*
 * Carries before-and-after Properties for two settings groups, defaults and connection, as one
 * value. The references are stored as given, not copied, so later changes to the passed objects
 * show through the getters. Class and constructor are package-private, so only code in this
 * package can create or read it.
 */
package com.jalvelio.agentservice.account;

import java.util.Properties;

class AccountSettingsChangedEvent {
    private final Properties oldDefaultsProperties;
    private final Properties newDefaultsProperties;
    private final Properties oldConnectionProperties;
    private final Properties newConnectionProperties;

    /**
     * Arguments go old then new for defaults, then old then new for connection; all four share one
     * type, so a swapped order still compiles.
     */
    AccountSettingsChangedEvent(final Properties oldDefaultsProperties,
                                final Properties newDefaultsProperties,
                                final Properties oldConnectionProperties,
                                final Properties newConnectionProperties) {
        this.oldDefaultsProperties = oldDefaultsProperties;
        this.newDefaultsProperties = newDefaultsProperties;
        this.oldConnectionProperties = oldConnectionProperties;
        this.newConnectionProperties = newConnectionProperties;
    }

    Properties getOldDefaultsProperties() {
        return oldDefaultsProperties;
    }

    Properties getNewDefaultsProperties() {
        return newDefaultsProperties;
    }

    Properties getOldConnectionProperties() {
        return oldConnectionProperties;
    }

    Properties getNewConnectionProperties() {
        return newConnectionProperties;
    }
}
