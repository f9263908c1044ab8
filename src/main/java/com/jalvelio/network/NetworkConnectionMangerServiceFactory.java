/*
 * Creates a NetworkConnectionMangerService on demand through its single method.
 */
package com.jalvelio.network;

public interface NetworkConnectionMangerServiceFactory {

    NetworkConnectionMangerService create();
}
