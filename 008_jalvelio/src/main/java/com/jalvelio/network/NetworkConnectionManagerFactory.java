package com.jalvelio.network;

public interface NetworkConnectionManagerFactory {
}
