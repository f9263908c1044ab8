package com.jalvelio.agentframework.core;

/**
 * Marker interface with no members; implementing it adds no behaviour.
 */
public interface Service {
}
