package com.jalvelio.restore;

public interface RestoreNetworkConnectionFactory {
}
