package com.jalvelio.agentframework.locale;

/**
 * Localised messages looked up by key.
 */
public interface MessageBundle {
    String getString(String key);
}
