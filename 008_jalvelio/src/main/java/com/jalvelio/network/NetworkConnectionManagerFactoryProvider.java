package com.jalvelio.network;

public interface NetworkConnectionManagerFactoryProvider {
}
