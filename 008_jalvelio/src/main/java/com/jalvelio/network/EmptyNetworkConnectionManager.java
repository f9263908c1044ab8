package com.jalvelio.network;

public enum EmptyNetworkConnectionManager {
    ;
}
