package com.jalvelio.agentframework.core;

/**
 * The service process's locator: {@code Manager} looks beans up through it.
 */
public interface Service {

    <T> T get(Class<T> cl);

    <T> T get(String name, Class<T> cl);

    /**
     * @return whether the account's storage server lists an update
     */
    boolean checkForUpdate();

    void shutdown();
}
