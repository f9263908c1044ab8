package com.jalvelio.security;

/**
 * Supplies the secret that protects stored settings.
 */
@FunctionalInterface
public interface SettingsKeyFactory {
    String getKey();
}
