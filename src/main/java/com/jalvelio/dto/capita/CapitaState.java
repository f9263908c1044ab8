package com.jalvelio.dto.capita;

/**
 * Where a Capita module, server, database or directory came from: discovery, a stored discovery that is now missing, or the user.
 */
public enum CapitaState {
    DISCOVERED, OFFLINE, CUSTOM
}
